/*
 * Starts an in-process ZooKeeper and one SparkServerHA under root before any test runs. The tests
 * check how that server registers its load, how SparkCommandPublisherHA picks servers, BootSender
 * and ZKClient. All tests share the one server and root, so what one test leaves behind can still
 * be there in the next.
 */
package com.jalrolix.bi.spark.ext.impl

import java.io.StringWriter
import java.net.InetSocketAddress
import java.nio.file.Files

import com.jalrolix.bi.spark.ext.util.ZKClient
import com.jalrolix.bi.spark.util.launcher.BootSender
import org.apache.log4j.{PatternLayout, WriterAppender}
import org.apache.zookeeper.CreateMode
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

class SparkServerHATest {
  import SparkServerHATest._
  import SparkServerTest.{demoCmd, freePort}

  /**
   * A fresh publisher on each call, because publish sets dstPort on the instance, which the tests
   * then read; the 10 ms retry sleep keeps retries against dead servers short.
   */
  def publisher: SparkCommandPublisherHA = {
    val publisher = new SparkCommandPublisherHA
    publisher.zkHost = zkHost
    publisher.zkNodeRootPath = root
    publisher.dstHost = "127.0.0.1"
    publisher.retrySleepTime = 10
    publisher
  }

  def demo = new SparkCommandEnvelope(demoCmd, "", Array("0"))

  @Test def haServerRegistersItsLoad(): Unit = {
    val zk = new ZKClient(zkHost, 10000)
    try {
      assertTrue(zk.getChildren(root).contains(serverName))
      // the heartbeat brings the load back to 0 once earlier tests' commands are done
      val deadline = System.currentTimeMillis() + 10000
      while (zk.getZNodeData(root + "/" + serverName) != "0" && System.currentTimeMillis() < deadline) Thread.sleep(200)
      assertEquals("0", zk.getZNodeData(root + "/" + serverName))
    } finally zk.close()
  }

  @Test def publishChoosesTheLeastLoadedServer(): Unit = {
    val zk = new ZKClient(zkHost, 10000)
    // Two fake servers with the higher loads 5 and 7, on ports nothing listens on; the znodes are
    // ephemeral, so they go away when zk closes.
    val dead = Seq(s"127.0.0.1_$freePort" -> "5", s"127.0.0.1_$freePort" -> "7")
    try {
      for ((name, load) <- dead) zk.createZNode(root + "/" + name, load, CreateMode.EPHEMERAL)
      val ha = publisher
      assertTrue(ha.publish(demo).startsWith("OK"))
      // The only live server, whose load the first test expects back at 0, is the least loaded,
      // and dstPort records that choice.
      assertEquals(SparkServerHA.listeningPort, ha.dstPort)
    } finally zk.close()
  }

  /**
   * The report begins with how many servers answered, then has one line per server as host:port >
   * answer; the dead one must show a SocketException.
   */
  def assertOneOfTwoAnswered(answer: String, dead: Int): Unit = {
    assertTrue(answer, answer.startsWith("Completed executing cmd on 1/2 sparkServer(s)\n"))
    assertTrue(answer, answer.contains(s"127.0.0.1:$port > OK") && answer.contains(s"127.0.0.1:$dead > java.net.SocketException"))
  }

  @Test(timeout = 30000) def publishAllReachesEveryServerAndReportsTheDeadOnes(): Unit = {
    val zk = new ZKClient(zkHost, 10000)
    val dead = freePort
    try {
      zk.createZNode(root + "/127.0.0.1_" + dead, "0", CreateMode.EPHEMERAL)
      assertOneOfTwoAnswered(publisher.publishAll(demo), dead)
    } finally zk.close()
  }

  @Test(timeout = 30000) def publishDirectlyTakesTheFirstThatAnswers(): Unit = {
    val dead = freePort
    // The dead address is listed first, so an OK means publishDirectly moved on to the live one.
    assertTrue(publisher.publishDirectly(demo, s"127.0.0.1:$dead,127.0.0.1:$port").startsWith("OK"))
    assertOneOfTwoAnswered(publisher.publishAllDirectly(demo, s"127.0.0.1:$dead,127.0.0.1:$port"), dead)
  }

  @Test def bootSenderSendsThroughZooKeeper(): Unit = {
    // BootSender takes its settings from system properties, which stay set for the rest of the
    // JVM.
    Map("zkHost" -> zkHost, "zkNodeRootPath" -> root, "cmdName" -> "DemoCmd", "jarFile" -> "", "dstHost" -> "127.0.0.1")
      .foreach { case (k, v) => System.setProperty(k, v) }
    val log = new StringWriter
    BootSender.logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), log))
    BootSender.main(Array())
    assertTrue(log.toString, log.toString.contains("Result of DemoCmd: OK"))
  }

  @Test def zkClientCreatesParentsReadsWritesAndRemoves(): Unit = {
    val zk = new ZKClient(zkHost, 10000)
    try {
      assertTrue(zk.createZNode("/zkclient/a/b", "x", CreateMode.PERSISTENT))
      // the missing parent of an ephemeral node is made persistent, so it can hold the node
      assertTrue(zk.createZNode("/zkclient/e/f", "x", CreateMode.EPHEMERAL))
      assertEquals(List("f"), zk.getChildren("/zkclient/e"))
      assertEquals(List("b"), zk.getChildren("/zkclient/a"))
      assertEquals("x", zk.getZNodeData("/zkclient/a/b"))
      zk.setzNodeData("/zkclient/a/b", "y")
      assertEquals("y", zk.getZNodeData("/zkclient/a/b"))
      zk.removeZNode("/zkclient/a/b")
      assertFalse(zk.isExistZNode("/zkclient/a/b"))
    } finally zk.close()
  }
}

object SparkServerHATest {
  val root = "/SparkServer/Test"
  val port: Int = SparkServerTest.freePort
  val serverName = s"127.0.0.1_$port"
  var zkHost = ""

  @BeforeClass def startZooKeeperAndServer(): Unit = {
    val dir = Files.createTempDirectory("zk").toFile
    // Port 0 lets the OS pick a port; the real one is read back for zkHost.
    val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10)
    factory.startup(new ZooKeeperServer(dir, dir, 2000))
    zkHost = "127.0.0.1:" + factory.getLocalPort
    // port is the third argument, as the listening port that serverName and the assertions use;
    // the UI port is another free one.
    SparkServerTest.serveInThread(SparkServerHA, "local[2]", SparkServerTest.freePort.toString,
      port.toString, zkHost, "10", root, "127.0.0.1", "")
  }
}
