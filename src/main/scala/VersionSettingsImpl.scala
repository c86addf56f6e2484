/*
 * Sets the project's version setting to a fixed snapshot version string.
 */
import sbt._
import Keys._

object VersionSettingsImpl {
  def settings =
    version := "1.1305.2-SNAPSHOT"
}
