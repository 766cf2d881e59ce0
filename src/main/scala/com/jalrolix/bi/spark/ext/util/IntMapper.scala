/*
 * Spark ML transformer that adds an output column by looking up each input value in an Int-to-Int
 * map. transformSchema appends the output column with the input column's type, and transform
 * applies the lookup as a UDF. inputCol, outputCol and mapper have no defaults, so they must be
 * set before either call.
 */
package com.jalrolix.bi.spark.ext.util

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

abstract class IntMapper(override val uid: String) extends Transformer {
  final val mapper: Param[mutable.HashMap[Int, Int]] = new Param(this, "mapper", "Mapper")

  final val inputCol: Param[String] = new Param[String](this, "inputCol", "Input column")
  final val outputCol: Param[String] = new Param[String](this, "outputCol", "Output column")

  def this() = this(Identifiable.randomUID("ValueMapper"))

  override def copy(extra: ParamMap): this.type = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    // Throws if inputCol names no column in the schema.
    val inputType = schema($(inputCol)).dataType
    // The output column keeps the input column's data type, and is null for ids not in the mapper.
    val outputFields = schema.fields :+ StructField($(outputCol), inputType, nullable = true)
    StructType(outputFields)
  }

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setMapper(value: mutable.HashMap[Int, Int]): this.type = set(mapper, value)

  override def transform(df: Dataset[_]): DataFrame = {
    val mapId = udf {
      // get returns an Option, so an id missing from the map becomes null; with map {3->7}, 3
      // gives 7 and 5 gives null.
      clusterId: Int => $(mapper).get(clusterId)
    }
    df.withColumn($(outputCol), mapId(df.col($(inputCol))))
  }
}
