/*
 * Entry point that ignores its arguments, calls SparkServerHA.stopSparkServer, and logs before and
 * after the call.
 */
package launcher

import com.jalrolix.bi.spark.ext.impl.SparkServerHA
import org.apache.log4j.Logger

object StopSSHA {
  val logger: Logger = Logger.getLogger(StopSSHA.getClass.getName)

  def main(args: Array[String]): Unit = {
    logger.info("Stopping SparkServer HA ")
    SparkServerHA.stopSparkServer()
    logger.info("SparkServer HA stopped!")
  }
}
