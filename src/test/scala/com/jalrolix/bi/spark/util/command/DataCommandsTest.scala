package com.jalrolix.bi.spark.util.command

import java.io.File
import java.nio.file.{Files, Paths}
import java.sql.DriverManager

import com.jalrolix.bi.spark.ext.impl.{SparkCommandEnvelope, SparkCommandPublisher, SparkServerMultiProcess, SparkServerTest}
import com.jalrolix.bi.spark.ext.util.HadoopClientImpl
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

class DataCommandsTest {
  import DataCommandsTest._

  def send(cmdName: String, args: String*): String = {
    val publisher = new SparkCommandPublisher
    publisher.dstPort = server.listeningPort
    publisher.publish(new SparkCommandEnvelope("com.jalrolix.bi.spark.util.command." + cmdName, "", args.toArray))
  }

  /**
   * Each row comes back as its column values joined by |, with a SQL null shown as the text null.
   */
  def query(sql: String): Seq[String] = {
    val connection = DriverManager.getConnection(url, "sa", "")
    try {
      val rs = connection.createStatement().executeQuery(sql)
      val count = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to count).map(r.getString).mkString("|")).toList
    } finally connection.close()
  }

  def loadInput(joinId: String): String =
    // sample is the session whose url, user and password are in poolagent.properties; the leading
    // slash finds the mapping file on the classpath.
    send("HDFSToRDBMSCmd", "/scmd-hdfs2db-test.xml", "1", "sample", hdfsPrefix, s"1|input.txt|t_in|1|2|$joinId")

  @Test def hdfsToRdbmsLoadsTypedRowsInBatches(): Unit = {
    assertTrue(loadInput("j_1").startsWith("OK"))
    // From the input rows: the 8-digit and the 14-digit date strings both load as the same date, 3
    // becomes 3.0, and empty fields become null.
    assertEquals(Seq("alice|12.5|2014-11-07|x", "bob|3.0|2014-11-07|null", "carol|null|2014-11-07|y"),
      query("select name, amount, sold_on, note from t_in order by name"))
    // A joinId absent from the mapping file is answered with ERROR.
    assertTrue(loadInput("j_missing").startsWith("ERROR"))
  }

  @Test def rdbmsToHdfsWritesAndReplacesItsOutput(): Unit = {
    val connection = DriverManager.getConnection(url, "sa", "")
    try connection.createStatement().executeUpdate("insert into t_out values ('a', 1.5), ('b', 2.0)")
    finally connection.close()
    // Run twice: the second run must replace out_dir, still leaving exactly the two rows.
    for (_ <- 1 to 2) {
      assertTrue(send("RDBMSToHDFSCmd", "sample", hdfsPrefix, "2|t_out|out_dir|100,where 1=1,f_char,f_double").startsWith("OK"))
      val parts = new File(dir, "out_dir").listFiles().filter(_.getName.startsWith("part-"))
      assertEquals(Seq("a|1.5", "b|2.0"), parts.flatMap(p => Files.readAllLines(p.toPath).asScala).sorted.toSeq)
    }
  }

  @Test def hadoopClientCopiesMergesAndDeletes(): Unit = {
    val client = new HadoopClientImpl(hdfsPrefix)
    val local = Files.write(Paths.get(dir, "local.txt"), "one\n".getBytes).toString
    client.copyFromLocalToHDFS(local, hdfsPrefix + "copied/a.txt", false, true)
    client.copyFromLocalToHDFS(local, hdfsPrefix + "copied/b.txt", false, true)
    client.copyFromHDFSToLocal(hdfsPrefix + "copied/a.txt", dir + "/back.txt", false)
    assertEquals("one\n", new String(Files.readAllBytes(Paths.get(dir, "back.txt"))))
    client.copyMergeToLocal(hdfsPrefix + "copied", dir + "/merged.txt", false)
    // Both copies merge into one file, so the line appears twice.
    assertEquals("one\none\n", new String(Files.readAllBytes(Paths.get(dir, "merged.txt"))))
    client.delete(hdfsPrefix + "copied")
    assertFalse(new File(dir, "copied").exists())
  }
}

object DataCommandsTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
   * tables survive closing the setup connection.
   */
  val url = "jdbc:h2:mem:scmd;DB_CLOSE_DELAY=-1"
  val server = new SparkServerMultiProcess
  val dir: String = Files.createTempDirectory("hdfs").toString
  val hdfsPrefix = s"file://$dir/"

  @BeforeClass def startServerWithDatabase(): Unit = {
    val connection = DriverManager.getConnection(url, "sa", "")
    connection.createStatement().execute("create table t_in (name varchar(20), amount double, sold_on date, note varchar(20));" +
      "create table t_out (f_char varchar(20), f_double double)")
    Files.write(Paths.get(dir, "input.txt"), "alice|12.5|20141107|x\nbob|3|20141107103000|\ncarol||20141107|y\n".getBytes)
    val config = Files.write(Paths.get(dir, "poolagent.properties"), s"sample.url=$url\nsample.user=sa\nsample.password=\n".getBytes)
    // Must be set before the first command checks out a connection, which is when PoolAgent reads
    // this file.
    System.setProperty("poolagent.config", config.toString)
    SparkServerTest.serveInThread(server, "local[2]", SparkServerTest.freePort.toString, SparkServerTest.freePort.toString)
    connection.close()
  }
}
