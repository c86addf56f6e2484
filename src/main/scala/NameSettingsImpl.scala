/*
 * Sets the project's name setting to a fixed string.
 */
import sbt._
import Keys._

object NameSettingsImpl {
  def settings =
    name := "Orchestration"
}
