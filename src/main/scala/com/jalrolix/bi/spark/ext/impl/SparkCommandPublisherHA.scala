/*
 * Sends a serialized SparkCommandEnvelope over a TCP socket to one or more servers and returns the
 * single text line each one replies with. Servers come either from the children of zkNodeRootPath
 * in ZooKeeper, named "host_port" with an integer load value as data, or from a comma-separated
 * "host:port" string. publish targets the least-loaded ZooKeeper server, publishDirectly tries
 * listed servers in order, and the two publishAll variants send to every server at once and gather
 * the replies. chooseBestServer writes its pick into the mutable dstHost and dstPort, and publish
 * reads them straight after, so these fields are state shared between calls.
 */
package com.jalrolix.bi.spark.ext.impl

import java.io.{BufferedReader, InputStreamReader, ObjectOutputStream}
import java.net.{InetSocketAddress, Socket, SocketException}
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeoutException

import com.jalrolix.bi.spark.ext.util.ZKClient
import org.apache.log4j.Logger
import org.apache.zookeeper.KeeperException

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global

class SparkCommandPublisherHA() {
  val logger = Logger.getLogger(this.getClass.getName)

  //  Zookeeper info: Default values
  var zkHost = ""
  var zkTimeout = 50000
  var zkNodeRootPath = ""

  /**
   * Connect timeout in milliseconds, passed to Socket.connect.
   */
  var timeout = 30 * 60 * 1000
  /**
   * Pause in milliseconds after each failed connect attempt.
   */
  var retrySleepTime = 5 * 1000
  /**
   * Bounds only the write-and-read future, in milliseconds; connect time is not counted against
   * it.
   */
  var totalTimeout = 20 * 60 * 1000

  /**
   * Target that publish connects to; chooseBestServer overwrites it, and it keeps its previous
   * value when no server is found.
   */
  var dstHost = "10.30.143.136"
  var dstPort = 8989

  /**
   * Number of SocketExceptions tolerated while connecting before the retry loop gives up.
   */
  val reconnectRetryNumber = 5
  val logPrefix = "[SparkCommandPublisherHA] >"

  val defaultHost = "10.30.143.136"
  val defaultPort = 8989

  /**
   * Example: "a:1,b:2" becomes [("a",1),("b",2)]. An item with no colon throws
   * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
   */
  def parseConnectString(connectString: String): ArrayBuffer[(String, Int)] = {
    val sparkServers = new ArrayBuffer[(String, Int)]
    val arr = connectString.split(",")
    for (item <- arr) {
      val arrInfo = item.split(":")
      sparkServers += ((arrInfo(0), arrInfo(1).toInt))
    }

    sparkServers
  }

  /**
   * Each child name is split on the underscore, so "node1_8989" becomes ("node1", 8989). With no
   * children it falls back to dstHost/dstPort, so the list always has at least one entry when it
   * returns. KeeperException is logged and rethrown, and the client is closed on every path.
   */
  def getAllServers = {
    val sparkServers = new ArrayBuffer[(String, Int)]
    //    Get zk znode
    val zkClient = new ZKClient(zkHost, zkTimeout)

    try {
      val servers = zkClient.getChildren(zkNodeRootPath)

      //      Iterate all avail servers and collect them
      for (serverName <- servers) {
        // Node data must parse as an Int, or NumberFormatException propagates.
        val cap = zkClient.getZNodeData(zkNodeRootPath + "/" + serverName).toInt
        val arrInfo = serverName.split("_")

        sparkServers += ((arrInfo(0), arrInfo(1).toInt))
      }

      val sslen = sparkServers.length

      if (sslen < 1) {
        if (dstHost == null || dstHost.length < 1) {
          dstHost = defaultHost
        }

        if (dstPort.isNaN) {
          dstPort = defaultPort
        }

        sparkServers += ((dstHost, dstPort))

        logger.info(logPrefix + " getAllServers CANNOT found any server, use default ('" + dstHost + "', " + dstPort + ")")
      } else {
        logger.info(logPrefix + " getAllServers found " + sslen + " server(s)")
      }
    } catch {
      case ke: KeeperException => {
        logger.error(logPrefix + " KeeperException in getAllServers", ke)
        ke.printStackTrace()
        throw ke
      }
      case t: Throwable => throw t
    } finally {
      zkClient.close()
    }

    sparkServers;
  }

  /**
   * Keeps the child with the smallest integer data. Because the test is strict, a tie keeps the
   * first one seen. Example: a_1 (3), b_2 (1), c_3 (1) picks b_2, so dstHost="b" and dstPort=2.
   */
  def chooseBestServer = {
    //    Get zk znode
    val zkClient = new ZKClient(zkHost, zkTimeout)

    try {
      val servers = zkClient.getChildren(zkNodeRootPath)

      val serversSize = servers.size
      println("From Zookeeper: Get server size = " + serversSize)
      logger.info("From Zookeeper: Get server size = " + serversSize)

      //      Iterate all avail server and choose best server to thrift connection
      var chosenServerName = ""
      // A load at or above this starting bound is never chosen.
      var smallestSize = 9999999
      for (serverName <- servers) {
        val cap = zkClient.getZNodeData(zkNodeRootPath + "/" + serverName).toInt
        if (cap < smallestSize) {
          smallestSize = cap
          chosenServerName = serverName
        }
        logger.info("ServerName : " + serverName)
      }

      // With no children the name stays "", split gives one element, and the else branch keeps the
      // previous target.
      val arrInfo = chosenServerName.split("_")
      if (arrInfo.length > 1) {
        dstHost = arrInfo(0)
        dstPort = arrInfo(1).toInt

        logger.info(logPrefix + " found best server " + dstHost + ":" + dstPort)
      } else {
        if (dstHost == null || dstHost.length < 1) {
          dstHost = defaultHost
        }

        if (dstPort.isNaN) {
          dstPort = defaultPort
        }

        logger.info(logPrefix + " cannot found any server, use default " + dstHost + ":" + dstPort)
      }
    } catch {
      // Swallowed, so publish goes on with whatever target was set before.
      case ke: KeeperException => {
        logger.error(logPrefix + " KeeperException in chooseBestServer, ignore and continue", ke)
        ke.printStackTrace()
      }
      case t: Throwable => throw t
    } finally {
      zkClient.close()
    }
  }

  /**
    * Publish command to the best available server via socket.
    */
  def publish(cmdEnve: SparkCommandEnvelope): String = {
    //    Check input
    var responseStr = ""
    if (null == cmdEnve) {
      responseStr = "Cmd enve is not set yet"
    } else {
      var server: Socket = null
      var writer: ObjectOutputStream = null
      var reader: BufferedReader = null

      try {
        var reconnectCounter = 0
        var isConnected = false
        // chooseBestServer runs again on every attempt, so a retry may go to a different server. A
        // connect timeout raises SocketTimeoutException, which is not a SocketException, so it is
        // rethrown rather than retried.
        while (!isConnected && reconnectCounter < reconnectRetryNumber) {
          try {
            chooseBestServer

            val isa = new InetSocketAddress(dstHost, dstPort)
            server = new Socket()
            server.connect(isa, timeout)

            isConnected = true
          } catch {
            case se: SocketException => {
              reconnectCounter += 1
              logger.info(logPrefix + " reconnect number: " + reconnectCounter)
              Thread.sleep(retrySleepTime)
            }
            case t: Throwable => {
              logger.error("Error when connect via sock", t)
              throw t
            }
          }
        }

        // Runs on the global execution context. Java serialization requires the envelope to be
        // Serializable. The reply is read as one line, up to a newline, and assigned to
        // responseStr from the future's thread.
        val f = Future {
          writer = new ObjectOutputStream(server.getOutputStream)
          reader = new BufferedReader(new InputStreamReader(server.getInputStream))

          writer.writeObject(cmdEnve)
          writer.flush()

          /** Now wait for finished response */
          responseStr = reader.readLine()
        }

        // If all connect attempts failed, the stream calls above throw, and Await rethrows that
        // error into the outer Throwable case.
        Await.result(f, totalTimeout millis)
      } catch {
        // A timeout is turned into a message string rather than an exception.
        case toe: TimeoutException => {
          responseStr = "Timeout from client, client CANNOT wait over " + totalTimeout + " millis"
        }
        case t: Throwable => {
          logger.error(logPrefix + " error in publish when connect to " + dstHost + ":" + dstPort, t)
          t.printStackTrace()
          throw(t)
        }
      } finally {
        // Null checks are needed because the future may not have reached stream creation.
        if (null != writer) writer.close()
        if (null != reader) reader.close()
        if (null != server) server.close()
      }
    }

    responseStr
  }

  /**
   * Same connect, write and read sequence as publish, but to a fixed host and port with no
   * ZooKeeper lookup.
   */
  def publishIndividual(cmdEnve: SparkCommandEnvelope, pdstHost: String, pdstPort: Int): String = {
    var responseStr = ""

    var server: Socket = null
    var writer: ObjectOutputStream = null
    var reader: BufferedReader = null

    try {
      var reconnectCounter = 0
      var isConnected = false
      while (!isConnected && reconnectCounter < reconnectRetryNumber) {
        try {
          val isa = new InetSocketAddress(pdstHost, pdstPort)
          server = new Socket()
          server.connect(isa, timeout)

          isConnected = true
        } catch {
          case se: SocketException => {
            reconnectCounter += 1
            println(logPrefix + " reconnect number: " + reconnectCounter)
            logger.info(logPrefix + " reconnect number: " + reconnectCounter)
            Thread.sleep(retrySleepTime)
          }
          case t: Throwable => {
            println("Exception caught! Throw e")
            logger.info("Exception caught! Throw e")
            throw t
          }
        }
      }

      val f = Future {
        logger.info("Enter future")
        writer = new ObjectOutputStream(server.getOutputStream)
        reader = new BufferedReader(new InputStreamReader(server.getInputStream))

        logger.info("start writing command")
        writer.writeObject(cmdEnve)
        writer.flush()
        logger.info("Command sent! Wait response...")

        /** Now wait for finished response */
        responseStr = reader.readLine()
        println("Response from server: " + responseStr)
        logger.info("Response from server: " + responseStr)
      }

      Await.result(f, totalTimeout millis)
    } catch {
      case toe: TimeoutException => {
        logger.info("TotalTimeoutException!!!")
        responseStr = "Timeout from client, client CANNOT wait over " + totalTimeout + " millis"
      }
      case t: Throwable => {
        logger.error(logPrefix + " error in publishIndividual when connect to " + pdstHost + ":" + pdstPort, t)
        t.printStackTrace()
        throw(t)
      }
    } finally {
      if (null != writer) writer.close()
      if (null != reader) reader.close()
      if (null != server) server.close()
    }

    responseStr
  }

  /**
   * Starts one Future per server returned by getAllServers. Each future adds "host:port > reply"
   * or "host:port > error" to the queue and increments exactly one counter, which the wait loop
   * below relies on.
   */
  def publishAll(cmdEnve: SparkCommandEnvelope) = {
    var responseStr = ""

    /** Check input */
    if (null == cmdEnve) {
      responseStr = "Cmd enve is not set yet"
    } else {
      val doneCmdCounter = new AtomicInteger(0)
      val failedCmdCounter = new AtomicInteger(0)
      val messageQueue = new ConcurrentLinkedQueue[String]

      val sparkServers = getAllServers
      val sslen = sparkServers.length
      for (server <- sparkServers) {
        val host = server._1
        val port = server._2

        Future {
          try {
            messageQueue.offer(host + ":" + port + " > " + publishIndividual(cmdEnve, host, port))

            doneCmdCounter.incrementAndGet()
          } catch {
            case t: Throwable => {
              messageQueue.offer(host + ":" + port + " > " + t)
              failedCmdCounter.incrementAndGet()
            }
          }
        }
      }

      // Polls once a second until every future has counted itself done or failed. A server that
      // could not be reached is not counted done, and its line holds the error.
      while (doneCmdCounter.get() + failedCmdCounter.get() < sslen) {
        Thread.sleep(1000)
      }

      // Example: 2 of 3 succeed gives "Completed executing cmd on 2/3 sparkServer(s)", then three
      // lines in the order the futures finished.
      responseStr = "Completed executing cmd on " + doneCmdCounter.get() + "/" + sslen + " sparkServer(s)\n" + messageQueue.toArray.mkString("\n")
    }

    responseStr
  }

  /**
   * Tries entries in order and stops at the first reply. Only SocketException moves on to the next
   * entry; any other error propagates. If every entry fails this way, it returns "".
   */
  def publishDirectly(cmdEnve: SparkCommandEnvelope, connectString: String) = {
    var responseStr = ""

    //    Check input
    if (null == cmdEnve) {
      responseStr = "Cmd enve is not set yet"
    } else {
      val sparkServers = parseConnectString(connectString)
      val sslen = sparkServers.length

      var i = 0
      var runOK = false
      while (!runOK && i < sslen) {
        val server = sparkServers.apply(i)
        val host = server._1
        val port = server._2
        // Incremented before the call so that a failure still advances to the next entry.
        i += 1
        try {
          responseStr = publishIndividual(cmdEnve, host, port)
          runOK = true
        } catch {
          case se: SocketException => {
            println("Socket exception! Next turn")
            logger.error("Socket exception! Next turn", se)
          }
        }
      }
    }

    responseStr
  }

  /**
   * Same fan-out as publishAll, but the servers come from the connect string instead of ZooKeeper,
   * with no fallback entry.
   */
  def publishAllDirectly(cmdEnve: SparkCommandEnvelope, connectString: String) = {
    var responseStr = ""

    /** Check input */
    if (null == cmdEnve) {
      responseStr = "Cmd enve is not set yet"
    } else {
      val doneCmdCounter = new AtomicInteger(0)
      val failedCmdCounter = new AtomicInteger(0)
      val messageQueue = new ConcurrentLinkedQueue[String]
      val sparkServers = parseConnectString(connectString)
      val sslen = sparkServers.length

      for (server <- sparkServers) {
        val host = server._1
        val port = server._2

        Future {
          try {
            messageQueue.offer(host + ":" + port + " > " + publishIndividual(cmdEnve, host, port))

            doneCmdCounter.incrementAndGet()
          } catch {
            case t: Throwable => {
              messageQueue.offer(host + ":" + port + " > " + t)
              failedCmdCounter.incrementAndGet()
            }
          }
        }
      }

      // Waits until every future has counted itself done or failed.
      while (doneCmdCounter.get() + failedCmdCounter.get() < sslen) {
        Thread.sleep(1000)
      }

      // The count before the slash covers successes only; failed servers appear only through their
      // error lines.
      responseStr = "Completed executing cmd on " + doneCmdCounter.get() + "/" + sslen + " sparkServer(s)\n" + messageQueue.toArray.mkString("\n")
    }

    responseStr
  }
}
