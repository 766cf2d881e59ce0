/*
 * Checks that IntMapper copies each id through its HashMap into the output column and gives null
 * for ids missing from the map.
 */
package com.jalrolix.bi.spark.ext.util

import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class IntMapperTest {

  @Test def mapsIdsAndGivesNullForUnknownOnes(): Unit = {
    val spark = SparkSession.builder.master("local[1]").appName("IntMapperTest").getOrCreate()
    try {
      import spark.implicits._
      val mapped = IntMapperTest.mapper.transform(Seq(1, 2, 3).toDF("id"))
      // 3 is not a key, so its null is read through Option as None.
      assertEquals(Seq((1, Some(10)), (2, Some(20)), (3, None)),
        mapped.collect().map(r => (r.getInt(0), Option(r.get(1)))).toSeq)
    } finally spark.stop()
  }
}

object IntMapperTest {
  def mapper: IntMapper = new IntMapper() {}.setInputCol("id").setOutputCol("mapped").setMapper(mutable.HashMap(1 -> 10, 2 -> 20))
}
