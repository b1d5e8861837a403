/*
 * Three fixed values, Row, Column and None, with no further members.
 */
package com.quadatra.widgets

enum class Axis { Row, Column, None }
