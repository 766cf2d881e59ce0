/*
 * Wraps a ProcessThreadMX worker whose process step only logs and then sleeps for PROCESS_INTERVAL
 * seconds, and which registers a management agent when constructed. Its start, stop and restart
 * methods log around the superclass lifecycle calls.
 */
package com.jalrolix.bi.spark.mm

import com.jalrolix.mmserver.base.ProcessThreadMX

class ProcessSSHAMM(threadName: String, val description: String) extends ProcessThreadMX(threadName) {
  val PROCESS_INTERVAL = 10

  @volatile
  private var isActive = true

  // A registration failure is logged rather than rethrown, so construction still succeeds and the
  // worker can still be started.
  try {
    this.registerAgent("ProcessSSHAMM:name=" + threadName)
  } catch {
    case e: Exception =>
      logger.error("error register agent" + e.getMessage, e)
  }

  override def process(): Unit = {
    try {
      logger.info("ProcessSSHAMM is processing")

      logger.info(s"Sleep  ProcessSSHAMM in $PROCESS_INTERVAL (s)")
      // The interval is converted from seconds to milliseconds, so 10 * 1000 = 10000 ms.
      Thread.sleep(PROCESS_INTERVAL * 1000)
    } catch {
      case e: InterruptedException =>
        e.printStackTrace()
        logger.error("Loi khi process", e)
    }
    return
  }

  override def start(): Unit = {
    logger.info("starting thread ProcessSSHAMM")
    if (!isActive) isActive = true
    super.start()
    logger.info("ProcessSSHAMM is started")
  }

  override def stop(): Unit = {
    logger.info("stopping thread ProcessSSHAMM")
    if (isActive) isActive = false
    super.stop()
    logger.info("ProcessSSHAMM is stopped")
  }

  override def restart(): Unit = {
    logger.info("Restarting thread ProcessSSHAMM")
    this.stop()
    this.start()
    logger.info("ProcessSSHAMM is restarted")
  }

}
