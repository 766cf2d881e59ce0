package com.jalrolix.bi.spark.ext.impl

/**
 * The plain Spark command server: runs up to maxRunningJobs commands at once.
 */
class SparkServerMultiProcess extends SparkServer {

  override def prepareListening: Unit = {
  }

  override def processAfterEnqueue: Unit = {
    logger.info(s"$logPrefix enqueued, queue size = ${commandQueue.size}")
  }

  override def processFinally: Unit = {
  }
}
