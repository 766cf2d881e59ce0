/*
 * Builds one Spark command request from built-in defaults and JVM system properties, publishes it
 * through the inherited SparkCommandPublisherHA, and logs the result and elapsed time. main picks
 * jar, HDFS and host settings by environment, lets system properties replace them, sets the
 * inherited timeout fields, then chooses arguments by command name before calling publish once.
 */
package com.jalrolix.bi.spark.util.launcher

import com.jalrolix.bi.spark.ext.impl.{SparkCommandEnvelope, SparkCommandPublisherHA}
import org.apache.log4j.Logger

/**
  * Application's entry point.
  */
object BootSender extends SparkCommandPublisherHA {
  override val logger = Logger.getLogger(this.getClass.getName)
  def main(args: Array[String]): Unit = {
    val startTime = System.currentTimeMillis()

    // With env fixed to "test", the match below takes its catch-all branch, so the second set of
    // paths and hosts is the default.
    val env = "test"

    var jarFile = ""
    var hdfsPrefix = ""
    env match {
      case "peru" => {
        jarFile = "file:///u01/app/vbi/devuser/vtpsparkcommand.jar"
        hdfsPrefix = "hdfs://etl-node-1.example:8024/peru/devuser/"
        zkHost = "10.30.9.7:8775,10.30.9.9:8775"
        zkNodeRootPath = "/SparkServer/Cluster"
      }
      case x => {
        jarFile = "file:///home/spark/devuser/sparkserver-1.1/sparkcommandutil-1.1-s0.9.2.jar"
        hdfsPrefix = "hdfs://namenode.example:8024/peru/"
        zkHost = "192.168.168.74:9775,192.168.168.77:9775"
        zkNodeRootPath = "/SparkServer/DevUser"
      }
    }
    // a system property of the same name points each of these elsewhere
    jarFile = System.getProperty("jarFile", jarFile)
    hdfsPrefix = System.getProperty("hdfsPrefix", hdfsPrefix)
    zkHost = System.getProperty("zkHost", zkHost)
    zkNodeRootPath = System.getProperty("zkNodeRootPath", zkNodeRootPath)
    dstHost = System.getProperty("dstHost", dstHost)
    val pkgName = "com.jalrolix.bi.spark.util.command."

    // Command to run
    val cmdName = System.getProperty("cmdName", "HDFSToRDBMSCmd")

    // These inherited fields are all set before publish is called; totalTimeout works out to 30000
    // + 8000 = 38000, above the timeoutFromServer carried in the envelope.
    zkTimeout = 10000
    val timeoutFromServer = 30000
    timeout = 20000
    totalTimeout = timeoutFromServer + 8000

    var cmdArgs = Array("")
    cmdName match {
      case "DemoCmd" => {
        cmdArgs = Array("0")
      }
      case "HDFSToRDBMSCmd" => {
        // The hdfs2db.mappings property can replace the mappings file path, and hdfsPrefix here
        // already reflects any override applied above.
        cmdArgs = Array[String](System.getProperty("hdfs2db.mappings", "/home/spark/devuser/sparkserver-1.1/scmd-hdfs2db-mappings.xml"), "1", "sample", hdfsPrefix,
          "1|b_voice_monthly_201411_20141107|w_devuser_hdfs_to_db|1|30000|j_88",
          "1|b_voice_monthly_201411_20141107|w_devuser_db_to_hdfs|1|30000|j_99")
      }
      case "RDBMSToHDFSCmd" => {
        cmdArgs = Array[String]("sample", hdfsPrefix,
          "2|w_devuser_hdfs_to_db|t_db_hdfs|30000,where 1=1,name,code",
          "3|w_devuser_db_to_hdfs|t2_db_hdfs|30000,where 1=1,f_char,f_double")
      }
      // Unknown command names leave cmdArgs as a single empty string.
      case x => Array("")
    }

    // The class name joins package and command, e.g.
    // "com.jalrolix.bi.spark.util.command.HDFSToRDBMSCmd".
    val resStr = publish(new SparkCommandEnvelope(pkgName + cmdName, jarFile, cmdArgs, timeoutFromServer))

    logger.info("Result of "+cmdName+": " + resStr)

    // The elapsed time covers all of main, including the publish round trip.
    logger.info("Total delay: " + (System.currentTimeMillis() - startTime) + " millis")

  }
}
