/*
 * Adds the sbteclipse plugin to the build as a plugin dependency.
 */
import sbt._

object SbteclipseSettingsImpl {
  def settings =
    addSbtPlugin("com.typesafe.sbteclipse" % "sbteclipse-plugin" % "2.0.0")
}
