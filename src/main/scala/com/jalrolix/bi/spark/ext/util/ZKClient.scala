package com.jalrolix.bi.spark.ext.util
import scala.collection.JavaConverters._
import org.apache.log4j.Logger
import org.apache.zookeeper.CreateMode
import org.apache.zookeeper.KeeperException.NoNodeException
import org.apache.zookeeper.Watcher.Event.KeeperState
import org.apache.zookeeper.data.Stat
import org.apache.zookeeper._

case class ZKClient() extends Watcher{
  val logger: Logger = Logger.getLogger(this.getClass.getName)
  var zk : ZooKeeper = null
  var host: String = ""
  /**
   * Session timeout in milliseconds.
   */
  var timeout: Int = 50000
  var recursiveCounter = 0
  /**
   * Caps how deep createZNode nests its retries after creating a missing parent.
   */
  var recursiveThreshold = 8

  def this(phost: String) {
    this()
    this.host = phost
    this.connect
  }

  def this(phost: String, ptimeout : Int) {
    this()
    this.host = phost
    this.timeout = ptimeout
    this.connect
  }

  def connect: Unit = {
    // Returns before the session is up; process logs once SyncConnected arrives.
    if (zk != null) zk.close()
    zk = new ZooKeeper(this.host, timeout, this)
  }

  def connect(phost: String) : Unit = {
    this.host = phost
    this.connect
  }

  def connect(phost: String, ptimeout: Int) : Unit = {
    this.host = phost
    this.timeout = ptimeout
    this.connect
  }

  def close(): Unit =
  {
    zk.close()
    zk = null
  }

  override def process(event: WatchedEvent): Unit = {
    if (event.getState() == KeeperState.SyncConnected) {
      logger.info("Connected Zookeeper services...")
    }
  }

  def createZNode(zNodePath: String, data: String, nodeMode: CreateMode): Boolean = {
    var res = false
    if (zNodePath != null && zNodePath.length() > 0) {
      try {
        // znode not exist, create it
        if (zk.exists(zNodePath, this) == null) {
          // OPEN_ACL_UNSAFE gives everyone every permission on the node.
          zk.create(zNodePath, data.getBytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, nodeMode)
          res = true
        }
      } catch {
        // The parent is missing. It is created as a persistent node with placeholder data
        // "parentDir", recursing as needed, then this path is retried. Example: for /a/b/c, /a/b
        // is created first.
        case ex: NoNodeException => {
          if (recursiveCounter < recursiveThreshold) {
            // Each nested call resets the counter when it returns, so it is set again before each.
            val counter = recursiveCounter + 1
            // For a top-level path such as "/a", parentDir is empty and the nested call returns
            // false.
            val parentDir = zNodePath.substring(0, zNodePath.lastIndexOf("/"))
            recursiveCounter = counter
            createZNode(parentDir, "parentDir", CreateMode.PERSISTENT)
            recursiveCounter = counter
            res = createZNode(zNodePath, data, nodeMode)
            logger.info("---------- Err in zkclient createZNode.NoNodeException: " + res + ", " + zNodePath + ", " + data)
          }
        }
        case e: Throwable => {
          logger.error("---------- Err in zkclient createZNode.Throwable: " + zNodePath, e)
          e.printStackTrace()
          throw e
        }
      }
    }
    recursiveCounter = 0
    return res
  }

  def isExistZNode(zNodePath: String) : Boolean = {
    var res = false
    try {
      // Errors are logged and thrown on, so a failure never reads as an absent node.
      res =  zk.exists(zNodePath, this) != null
    } catch {
      case e: Exception => {
        logger.error("---------- Err in isExistZNode", e)
        e.printStackTrace()
        throw e
      }
    }
    res
  }

  def updateZNode(zNodePath: String, data: String): Stat = {
    // Version -1 matches any version, so the write is unconditional.
    return zk.setData(zNodePath, data.getBytes, -1)
  }

  def removeZNode(zNodePath: String): Unit = {
    zk.delete(zNodePath, -1)
  }

  def getChildren(zNodePath: String): List[String] = {
    zk.getChildren(zNodePath,false).asScala.toList
  }

  def getListZnodeData(parentNode:String, listZnode: List[String]): List[String] = {
    var listNodeData = List[String]()
    var data = ""
    for (x <- listZnode) {
      data = getZNodeData(parentNode + "/" + x)
      // Prepending reverses the result relative to listZnode.
      listNodeData = listNodeData.::(data)
    }
    return listNodeData
  }

  def getZNodeData(zNodePath: String): String = {
    // Decodes with the platform default charset, the same one getBytes uses on write.
    return new String(zk.getData(zNodePath, false, null))
  }

  def setzNodeData(zNodePath: String, zNodeData: String): Unit = {
    zk.setData(zNodePath, zNodeData.getBytes, -1)
  }
}
