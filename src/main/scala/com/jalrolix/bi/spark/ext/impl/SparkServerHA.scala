/*
 * Registers this server in ZooKeeper as an ephemeral node whose data is its current load, and
 * refreshes that value from a background heartbeat thread. processArguments must run first: it
 * fills the connection settings and derives the node path and sleep intervals from the timeout.
 * prepareListening then connects and starts the heartbeat. A failed update drops the client, marks
 * the server not alive and retries a bounded number of times.
 */
package com.jalrolix.bi.spark.ext.impl

import com.jalrolix.bi.spark.ext.util.ZKClient
import org.apache.zookeeper.{CreateMode, KeeperException}

object SparkServerHA extends SparkServer {

  //using zookeeper
  var zkHost = "192.168.168.74:9775,192.168.168.77:9775"
  var zkTimeout = 10000 // ms
  var zkNodeRootPath: String = "/SparkServer/DemoUser"
  var zkLocalIP: String = "localhost"

  var zkClient: ZKClient = null
  var zkNodePath: String = ""
  var zkReconnectRetryNumber: Int = 5
  //number millisecond sleep for heartbeat
  var heartbeatSleepTime = 1
  //number millisecond sleep between retry call
  var retrySleepTime = 1

  override def processArguments(args: Array[String]) = {
    mode = args(0)
    if (args.length == 3) {
      processSystemEnvVariables
      UIMonitorPort = args(1)
      listeningPort = args(2).toInt
    } else if (args.length == 8) { //full info
      processSystemEnvVariables
      UIMonitorPort = args(1)
      listeningPort = args(2).toInt
      zkHost = args(3)
      // The timeout argument is in seconds and is stored in milliseconds.
      zkTimeout = args(4).toInt * 1000
      zkNodeRootPath = args(5)
      zkLocalIP = args(6)
      hdfsPath = args(7)
    } else if (args.length == 16) { //full info
      super.processArguments(args)
      zkHost = args(12)
      zkTimeout = args(13).toInt * 1000
      zkNodeRootPath = args(14)
      zkLocalIP = args(15)
    }

    // With a timeout argument of 9, zkTimeout is 9000 ms, the heartbeat sleeps 3000 ms and each
    // retry waits 9000 / 6 = 1500 ms.
    heartbeatSleepTime = zkTimeout / 3
    retrySleepTime = zkTimeout / (zkReconnectRetryNumber + 1)
    // With the defaults and port 9000 this gives "/SparkServer/DemoUser/localhost_9000".
    zkNodePath = zkNodeRootPath + "/" + zkLocalIP + "_" + listeningPort
  }

  override def prepareListening: Unit = {
    createZKClient
    // heartbeat thread: keeps the znode data up to date until an exception escapes
    val t = new Thread {
      override def run(): Unit = {
        try {
          while (true) {
            updatezNode
            Thread.sleep(heartbeatSleepTime)
          }
        } catch {
          case e: Exception => {
            logger.error("Exception in updatezNode! Stopping thread UpdateZnode... ", e)
            e.printStackTrace()
          }
        }
      }
    }
    t.start()
  }

  override def processAfterEnqueue = {
  }

  override def processFinally = {

  }

  def createZKClient {
    clearZKClient
    zkClient = new ZKClient(zkHost, zkTimeout)
    // The persistent root outlives sessions, while the ephemeral child vanishes when this session
    // ends, so a dead server drops out.
    zkClient.createZNode(zkNodeRootPath, "", CreateMode.PERSISTENT)
    zkClient.createZNode(zkNodePath, getCurrentCapacity.toString, CreateMode.EPHEMERAL)
    logger.info(s"$logPrefix server has created new ZKClient @$getFToday")
  }

  def updatezNode = try {
    // Reconnects lazily when an earlier retry left no client.
    if (zkClient == null) createZKClient
    zkClient.setzNodeData(zkNodePath, getCurrentCapacity.toString)
    logger.info("Update Znode...")
  } catch {
    case e: KeeperException => {
      logger.error(s"$logPrefix errors in updatezNode retrying...", e)
      e.printStackTrace()
      retryZKClient
    }
    case e: Exception => {
      logger.error("Exception when update Znode", e)
      retryZKClient
    }
  }

  def getCurrentCapacity: Int = {
    // Counts queued commands plus running jobs; a higher value means a busier server.
    commandQueue.size + runningJobCounter.get()
  }

  def clearZKClient = {
    if (zkClient != null) {
      zkClient.close
      zkClient = null
    }
  }

  /**
   * Returns whether a client was rebuilt; isAlive stays false while retrying.
   */
  def retryZKClient: Boolean = {
    clearZKClient
    isAlive.set(false)
    var retryCounter = 0
    while (zkClient == null && retryCounter < zkReconnectRetryNumber) {
      try {
        createZKClient
        zkClient.setzNodeData(zkNodePath, getCurrentCapacity.toString)
      } catch {
        case e: KeeperException => {
          logger.error(logPrefix + " errors in retryZKClient retry number = " + retryCounter, e)
          e.printStackTrace()
          clearZKClient
        }
      } finally retryCounter += 1
      Thread.sleep(retrySleepTime)
    }
    isAlive.set(zkClient != null)
    logger.info(s"$logPrefix result in retryZKClient isAlive = ${isAlive.get}")
    isAlive.get
  }

  var qsize = 0
}
