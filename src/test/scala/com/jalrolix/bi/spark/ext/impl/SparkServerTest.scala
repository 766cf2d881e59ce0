/*
 * Starts one SparkServerMultiProcess on free ports in a daemon thread and checks its OK, ERROR and
 * TIMEOUT answers, the launcher's JMX monitor and a full start and stop of a child JVM. The
 * companion's helpers serve the other server tests too.
 */
package com.jalrolix.bi.spark.ext.impl

import java.io.File
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import javax.management.ObjectName
import launcher.SSLauncher
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

class SparkServerTest {
  import SparkServerTest._

  def send(className: String, arg: String, processTimeout: Int = 60000): String = {
    val publisher = new SparkCommandPublisher
    publisher.dstPort = server.listeningPort
    publisher.publish(new SparkCommandEnvelope(className, "", Array(arg), processTimeout))
  }

  @Test def demoCmdAnswersOk(): Unit =
    assertTrue(send(demoCmd, "1").startsWith("OK " + demoCmd))

  @Test def failingOrUnknownCommandAnswersError(): Unit = {
    assertTrue(send(demoCmd, "-1").startsWith("ERROR"))
    // An unknown class fails both the Foo$ lookup and the plain lookup in loadCommand, so it is
    // answered with ERROR.
    assertTrue(send("com.jalrolix.bi.spark.util.command.NoSuchCmd", "1").startsWith("ERROR"))
  }

  @Test def commandOverItsTimeoutAnswersTimeout(): Unit =
    // A processTimeout of 1000 ms makes runCommand cancel the run and answer TIMEOUT.
    assertTrue(send(demoCmd, "5", 1000).startsWith("TIMEOUT"))

  @Test def monitorAgentIsRegisteredAndRestarts(): Unit = {
    SSLauncher.startProcessSSHAMM()
    val name = new ObjectName("ProcessSSHAMM:name=ProcessSSHAMM")
    val mbs = ManagementFactory.getPlatformMBeanServer
    assertTrue(mbs.isRegistered(name))
    mbs.invoke(name, "restart", Array(), Array())
    assertTrue(Thread.getAllStackTraces.keySet.asScala.exists(t => t.getName == "ProcessSSHAMM" && t.isAlive))
  }

  @Test def launcherServesUntilStopSSHA(): Unit = {
    val port = freePort
    val log = File.createTempFile("sslauncher", ".log")
    // Three arguments (mode, UI port, listening port) take the path in processArguments that also
    // reads the environment.
    val child = javaProcess("launcher.SSLauncher", "local[1]", freePort.toString, port.toString)
    val started = child.redirectErrorStream(true).redirectOutput(log).start()
    try {
      val deadline = System.currentTimeMillis() + 120000
      // serve logs this line only after the socket is bound; the wait fails early if the child
      // dies or 120 s pass.
      while (!new String(Files.readAllBytes(log.toPath)).contains("listening on port " + port)) {
        assertTrue("the server did not start", started.isAlive && System.currentTimeMillis() < deadline)
        Thread.sleep(500)
      }
      val stop = javaProcess("launcher.StopSSHA")
      // stopSparkServer reads SPARK_SERVER_PORT, so StopSSHA reaches the child's port; after the
      // stop the child leaves through System.exit(0).
      stop.environment().put("SPARK_SERVER_PORT", port.toString)
      assertEquals(0, stop.inheritIO().start().waitFor())
      assertTrue(started.waitFor(60, TimeUnit.SECONDS))
    } finally started.destroyForcibly()
  }
}

object SparkServerTest {
  val demoCmd = "com.jalrolix.bi.spark.util.command.DemoCmd"
  val server = new SparkServerMultiProcess

  def freePort: Int = {
    // Binds port 0 to get any free port and closes it before returning, so the port is known to be
    // free only at that moment.
    val s = new ServerSocket(0)
    try s.getLocalPort finally s.close()
  }

  /** a JVM with this one's classpath and options */
  def javaProcess(mainClass: String, args: String*): ProcessBuilder = {
    val jvmOptions = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala
    new ProcessBuilder((Seq(System.getProperty("java.home") + "/bin/java") ++ jvmOptions ++
      Seq("-cp", System.getProperty("java.class.path"), mainClass) ++ args).asJava)
  }

  /** serves in a daemon thread and returns once the server listens */
  def serveInThread(server: SparkServer, args: String*): Unit = {
    val serving = new Thread(() => server.serve(args.toArray))
    serving.setDaemon(true)
    serving.start()
    // serverSocket is assigned only once it is bound, so this returns when connections can be
    // made.
    while (server.serverSocket == null) Thread.sleep(200)
  }

  @BeforeClass def startServer(): Unit = serveInThread(server, "local[2]", freePort.toString, freePort.toString)
}
