/*
 * Exposes the jacoco4sbt plugin's settings as a sequence so a project can include them.
 */
import sbt._
import de.johoop.jacoco4sbt._
import JacocoPlugin._

object JacocoSettingsImpl {
  def settings =
    Seq(jacoco.settings: _*)
}
