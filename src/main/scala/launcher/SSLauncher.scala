/*
 * Follows the same start-up path as SSHALauncher but serves through a new SparkServerMultiProcess
 * instance. The worker is started first, and any Throwable from serve is logged rather than
 * propagated.
 */
package launcher

import com.jalrolix.bi.spark.ext.impl.SparkServerMultiProcess
import com.jalrolix.bi.spark.mm.ProcessSSHAMM
import org.apache.log4j.Logger

/**
  * Main Class for running Spark Server
  */
object SSLauncher {

  val logger: Logger = Logger.getLogger(SSLauncher.getClass.getName)

  def main(args: Array[String]): Unit = {
    logger.info("Start Spark Server ")
    logger.info("start process Spark Server MM")
    startProcessSSHAMM()

    val server = new SparkServerMultiProcess()
    try {
      server.serve(args)
    } catch {
      case th: Throwable =>
        logger.error("Exception thrown by SparkServer", th)
    }
  }

  def startProcessSSHAMM(): Unit = {
    // Only the description differs from the worker created by the HA launcher.
    val processMasterMM = new ProcessSSHAMM(classOf[ProcessSSHAMM].getSimpleName, "SparkServer Description")
    processMasterMM.start()
  }
}
