/*
 * Declares an empty case class with no fields or members.
 */
package com.jalrolix.bi.spark.common.domain

/**
 * With no parameters, any two instances compare equal.
 */
case class TestDO() {

}
