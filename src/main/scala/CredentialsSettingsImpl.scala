/*
 * Appends a single credential entry for one realm and host to the build's credentials list.
 */
import sbt._
import Keys._

object CredentialsSettingsImpl {
  def settings =
    credentials += Credentials("Artifactory Realm", "repo.example", "deploy-user", "<PASSWORD>")
}
