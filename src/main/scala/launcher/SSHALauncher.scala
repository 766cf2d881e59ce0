/*
 * Entry point that starts the ProcessSSHAMM worker before passing the command-line arguments to
 * SparkServerHA.serve. Any Throwable from serve is logged instead of escaping main.
 */
package launcher

import com.jalrolix.bi.spark.ext.impl.SparkServerHA
import com.jalrolix.bi.spark.mm.ProcessSSHAMM
import org.apache.log4j.Logger

/**
  * Main Class for running Spark Server
  */
object SSHALauncher {

  val logger: Logger = Logger.getLogger(SSHALauncher.getClass.getName)

  def main(args: Array[String]): Unit = {
    logger.info("Start Spark Server HA ")
    logger.info("start process Spark Server MM")
    startProcessSSHAMM()

    logger.info("Processing...")
    try {
      SparkServerHA.serve(args)
    } catch {
      case th: Throwable =>
        logger.error("Exception thrown by SparkServerHA", th)
    }
  }

  def startProcessSSHAMM(): Unit = {
    // The thread name is the class's simple name, so it is ProcessSSHAMM.
    val processMasterMM = new ProcessSSHAMM(classOf[ProcessSSHAMM].getSimpleName, "SSHA Description")
    processMasterMM.start()
  }
}
