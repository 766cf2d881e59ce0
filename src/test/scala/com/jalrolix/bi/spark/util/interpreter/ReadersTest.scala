/*
 * Checks the XML mapping readers and launcher.Main. Each reader returns an ArrayList of ArrayLists
 * of strings, one inner list per record, which records turns into Scala lists for comparison.
 */
package com.jalrolix.bi.spark.util.interpreter

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Path}
import java.util

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ReadersTest {

  def records(list: util.ArrayList[_]): List[List[String]] =
    list.asScala.map(_.asInstanceOf[util.ArrayList[String]].asScala.toList).toList

  def tempFile(content: Array[Byte]): Path = Files.write(Files.createTempFile("reader", ".xml"), content)

  @Test def mainPrintsTheDbToHdfsMappings(): Unit = {
    System.setProperty("db2hdfs.mappings", "conf/scmd-db2hdfs-mappings.xml")
    val out = new ByteArrayOutputStream
    val stdout = System.out
    System.setOut(new PrintStream(out))
    // System.out is swapped to capture what Main prints, and restored even if Main throws.
    try launcher.Main.main(Array()) finally System.setOut(stdout)
    assertTrue(out.toString.contains("<mapping>\n\t joinId = j_99\n\t sql = select f_char, f_double from w_devuser_db_to_hdfs\n</mapping>"))
  }

  @Test def db2hdfsReaderGivesNullJoinIdAndTrimmedText(): Unit = {
    val noJoinId = tempFile("<db2hdfs><mapping>\n  select 1\n</mapping></db2hdfs>".getBytes)
    // Without a joinId the first field is null, and the SQL text loses its surrounding newline and
    // spaces.
    assertEquals(List(List(null, "select 1")), records(new DB2HDFSReader().read(noJoinId.toString)))
  }

  @Test def hdfs2dbReaderGivesDatasourceThenColumnsInDocumentOrder(): Unit =
    // The datasource record comes first, then one record per column in the order the file lists
    // them.
    assertEquals(List(
      List("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/sparkcmd", "sparkcmd", "sparkcmd"),
      List("j_88", "name", "0", "str"), List("j_88", "code", "1", "str"),
      List("j_99", "f_char", "0", "str"), List("j_99", "f_double", "2", "db")),
      records(new HDFS2DBReader().read("conf/scmd-hdfs2db-mappings.xml")))

  @Test def hdfs2dbReaderDecryptsTheDatasourceFile(): Unit = {
    val key = "000102030405060708090a0b0c0d0e0f"
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    // The hex key is parsed two digits per byte into a 16-byte AES key, and setting the same
    // string as eafs.key lets the reader decrypt the file.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray, "AES"))
    val encrypted = tempFile(cipher.doFinal(("hibernate.connection.url=jdbc:h2:mem:x\r\n" +
      "hibernate.connection.username=u\r\nhibernate.connection.password=p=w\r\n").getBytes))
    val mappings = tempFile(("<hdfs2db><datasource><className>org.h2.Driver</className><url>inline</url>" +
      s"<encryptedConfigFilePath>$encrypted</encryptedConfigFilePath></datasource></hdfs2db>").getBytes)
    System.setProperty("eafs.key", key)
    // The decrypted properties replace the inline url, and the password keeps its second = sign.
    assertEquals(List(List("org.h2.Driver", "jdbc:h2:mem:x", "u", "p=w")), records(new HDFS2DBReader().read(mappings.toString)))
  }

  @Test def leadingSlashFindsTheFileOnTheClasspath(): Unit =
    // A leading slash makes the reader look the path up on the classpath.
    assertEquals("org.h2.Driver", records(new HDFS2DBReader().read("/scmd-hdfs2db-test.xml")).head.head)
}
