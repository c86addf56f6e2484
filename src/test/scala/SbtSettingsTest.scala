/*
 * Builds the settings of one project from several settings objects, evaluates them with sbt's own
 * settings engine and checks the values that come out. The test seeds the keys those objects read
 * or append to, scopes everything to the project, and reads each key back through get. Credentials
 * are a task, so run evaluates its work tree directly.
 */
import com.twitter.sbt.ArtifactoryPublisher
import org.junit.Assert.assertEquals
import org.junit.{ Test => JTest }
import sbt._
import sbt.Def.ScopedKey
import sbt.Keys._
import sbt.librarymanagement.ivy.DirectCredentials
import sbt.util.Show

/** The settings objects, scoped to one project and evaluated by sbt's own settings engine. */
class SbtSettingsTest {

  private val ref = ProjectRef(uri("file:/tmp/p/"), "p")

  @JTest def testSettings(): Unit = {
    val start: Seq[Def.Setting[_]] =
      // The added settings read or append to these keys, so each needs a starting value.
      Seq(scalaBinaryVersion := "2.12", sbtBinaryVersion := "1.0", libraryDependencies := Nil, credentials := Nil)
    val project = start ++ Seq[Def.Setting[_]](NameSettingsImpl.settings, VersionSettingsImpl.settings,
      ParallelTestSettingsImpl.settings, CredentialsSettingsImpl.settings, ArtifactoryResolverSettingsImpl.settings,
      DependencyGraphSettingsImpl.settings, IdeaPluginSettingsImpl.settings, SbteclipseSettingsImpl.settings) ++
      JacocoSettingsImpl.settings
    // Every setting is moved into project p's scope, with build and project references resolved
    // against ref.
    val scoped = Project.transform(Scope.resolveScope(Scope(Select(ref), Zero, Zero, Zero), ref.build, _ => ref.project), project)
    // A lookup falls back to the same scope without its task, then without config and task.
    val delegates = (s: Scope) => Seq(s, s.copy(task = Zero), s.copy(config = Zero, task = Zero))
    val settings = Def.make(scoped)(delegates, _ => Nil, Show[ScopedKey[_]](_.toString))
    def get[T](key: AttributeKey[T], config: ScopeAxis[ConfigKey] = Zero): T =
      settings.get(Scope(Select(ref), config, Zero, Zero), key).get

    assertEquals("Orchestration", get(name.key))
    assertEquals("1.1305.2-SNAPSHOT", get(version.key))
    assertEquals(false, get(parallelExecution.key, Select(Test)))
    assertEquals(Some("PublishRepo" at "http://repo.example/artifactory/releases"), get(ArtifactoryPublisher.artifactoryResolver.key))
    // This pattern throws a MatchError unless exactly one DirectCredentials is present.
    val Seq(c: DirectCredentials) = run(get(credentials.key))
    assertEquals(Seq("Artifactory Realm", "repo.example", "deploy-user", "<PASSWORD>"), Seq(c.realm, c.host, c.userName, c.passwd))
    def plugin(m: ModuleID) = Defaults.sbtPluginExtra(m, "1.0", "2.12")
    // Plugin modules carry the sbt 1.0 and Scala 2.12 versions seeded above, listed in the order
    // the settings append them.
    assertEquals(Seq(plugin("net.virtual-void" % "sbt-dependency-graph" % "0.6.0"), plugin("com.github.mpeltonen" % "sbt-idea" % "1.0.0"),
      plugin("com.typesafe.sbteclipse" % "sbteclipse-plugin" % "2.0.0"), "org.jacoco" % "org.jacoco.agent" % "0.8.12" % Test),
      get(libraryDependencies.key))
  }

  /** Runs a task made of values and maps of them, as the settings here make. */
  private def run[T](task: Task[T]): T = task.work match {
    case Pure(f, _) => f()
    case m: Mapped[T, _] =>
      // K ignores its argument, so the cast below fixes the input shape without naming it.
      type K[L[x]] = Any
      val mapped = m.asInstanceOf[Mapped[T, K]]
      // Each input task is run recursively and wrapped in Value before f combines them.
      mapped.f(mapped.alist.transform[Task, Result](mapped.in, new (Task ~> Result) { def apply[A](t: Task[A]): Result[A] = Value(run(t)) }))
  }
}
