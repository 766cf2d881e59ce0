/*
 * Loops process() on a daemon thread until stop(); registerAgent exposes start, stop and restart
 * over JMX.
 */
package com.jalrolix.mmserver.base

import java.lang.management.ManagementFactory

import javax.management.{ObjectName, StandardMBean}
import org.apache.log4j.Logger

/**
 * Stand-in for the maker's library of this package: a thread that calls process() over and over
 * until stop(), managed over JMX through ProcessThreadMXMBean.
 */
trait ProcessThreadMXMBean {
  def start(): Unit

  def stop(): Unit

  def restart(): Unit
}

abstract class ProcessThreadMX(threadName: String) extends ProcessThreadMXMBean {
  val logger: Logger = Logger.getLogger(this.getClass.getName)
  @volatile private var running = false
  private var thread: Thread = null

  def registerAgent(name: String): Unit =
    ManagementFactory.getPlatformMBeanServer.registerMBean(
      new StandardMBean(this, classOf[ProcessThreadMXMBean]), new ObjectName(name))

  def process(): Unit

  override def start(): Unit = synchronized {
    if (!running) {
      running = true
      thread = new Thread(threadName) {
        override def run(): Unit = while (running) process()
      }
      thread.setDaemon(true)
      thread.start()
    }
  }

  override def stop(): Unit = synchronized {
    running = false
    if (thread != null) thread.interrupt()
    thread = null
  }

  override def restart(): Unit = {
    stop()
    start()
  }
}
