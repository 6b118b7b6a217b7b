// Resolves the Android libraries that plain Maven cannot: their POMs pin each other at clashing
// versions and name AAR siblings without a type. Walks the graph of the pom's type-pom
// dependencies with Maven's own resolver (highest version wins, the BOMs force theirs), unpacks
// each AAR's classes.jar and libs/*.jar (and each plain jar) into target/classes, the test-only
// ones into target/test-classes, then builds R for the app and every library with Debian's aapt.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def classesDir = new File(project.build.outputDirectory)
def testClassesDir = new File(project.build.testOutputDirectory)
// Maven itself puts these on the class path
def skipGroups = ['org.jetbrains.kotlin', 'junit', 'com.google.guava']

def cmp = { String a, String b -> new org.apache.maven.artifact.versioning.ComparableVersion(a) <=> new org.apache.maven.artifact.versioning.ComparableVersion(b) }
// "[1.9.3]" pins a version exactly; a range is read as its lower bound
def plain = { String v -> v.replaceAll(/^[\[(]([^,\])]*).*$/, '$1') }
def descriptors = [:]
def describe = { String ga, String v ->
    def key = "$ga:$v"
    if (!descriptors.containsKey(key)) {
        def (g, a) = ga.split(':')
        descriptors[key] = system.readArtifactDescriptor(repoSession,
                new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    }
    descriptors[key]
}

def roots = project.dependencies.findAll { it.type == 'pom' }
def forced = [:]
roots.findAll { it.artifactId.endsWith('-bom') }.each { bom ->
    describe("${bom.groupId}:${bom.artifactId}", bom.version).managedDependencies.each {
        forced["${it.artifact.groupId}:${it.artifact.artifactId}"] = it.artifact.version
    }
}
project.dependencyManagement?.dependencies?.each { forced["${it.groupId}:${it.artifactId}"] = it.version }
roots = roots.findAll { !it.artifactId.endsWith('-bom') }
// The artifacts of these groups move in lockstep (Gradle metadata constraints that Maven does not
// read): each takes the highest version seen in its group, found by walking again until stable
def lockstep = ['androidx.lifecycle', 'androidx.collection']

// Highest version of each group:artifact reachable from any root
def versions = [:]
def walk = {
    versions = [:]
    def queue = roots.collect { ["${it.groupId}:${it.artifactId}", it.version] }
    while (queue) {
        def (ga, v) = queue.remove(0)
        if (ga.split(':')[0] in skipGroups) continue
        v = forced[ga] ?: plain(v)
        if (versions[ga] && cmp(versions[ga], v) >= 0) continue
        versions[ga] = v
        describe(ga, v).dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each {
            queue << ["${it.artifact.groupId}:${it.artifact.artifactId}", it.artifact.version]
        }
    }
}
def unsettled = true
while (unsettled) {
    walk()
    unsettled = false
    versions.each { ga, v ->
        def group = ga.split(':')[0]
        if (!(group in lockstep)) return
        def top = versions.findAll { it.key.startsWith(group + ':') }.values().max(cmp)
        if (v != top && forced[ga] != top) { forced[ga] = top; unsettled = true }
    }
}
def reach = { rootList ->
    def seen = new LinkedHashSet()
    def todo = rootList.collect { "${it.groupId}:${it.artifactId}" }
    while (todo) {
        def ga = todo.remove(0)
        if (!versions[ga] || !seen.add(ga)) continue
        describe(ga, versions[ga]).dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each {
            todo << "${it.artifact.groupId}:${it.artifact.artifactId}"
        }
    }
    seen
}
def mainSet = reach(roots.findAll { it.scope != 'test' })
def testSet = reach(roots.findAll { it.scope == 'test' }) - mainSet

def listing = (mainSet.collect { "main $it:${versions[it]}" } + testSet.collect { "test $it:${versions[it]}" }).join('\n')
// the app's own resources count too: aapt runs again when any of them changes
def appFiles = [new File(project.basedir, 'src/main/AndroidManifest.xml')]
['src/main/res', 'src/main/assets'].each { d -> new File(project.basedir, d).with { if (it.exists()) it.eachFileRecurse { appFiles << it } } }
listing += '\napp ' + appFiles.collect { it.lastModified() }.max() + ' ' + appFiles.size()
def stamp = new File(target, 'android-deps.txt')
if (stamp.exists() && stamp.text == listing && new File(classesDir, 'com/evvolia/microattendance/R.class').exists()) {
    log.info("Android libraries unchanged (${mainSet.size()} main, ${testSet.size()} test)")
    return
}

// Nothing of an earlier set of libraries may linger
[classesDir, testClassesDir].each { it.deleteDir() }

def resolve = { String ga, String ext ->
    def (g, a) = ga.split(':')
    system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, versions[ga]), repos, null)).artifact.file
}
def unzip = { ZipFile zip, File into, Closure<Boolean> want ->
    zip.entries().findAll { !it.directory && want(it.name) }.each { e ->
        def out = new File(into, e.name)
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zip.getInputStream(e) }
    }
}
def unpackClasses = { File jar, File into ->
    new ZipFile(jar).withCloseable { unzip(it, into, { String n -> n != 'META-INF/MANIFEST.MF' }) }
}
def resDirs = []
def packages = []
def aarDir = new File(target, 'aar')
[[mainSet, classesDir], [testSet, testClassesDir]].each { set, into ->
    set.each { ga ->
        def pom = new XmlSlurper().parse(resolve(ga, 'pom'))
        def packaging = pom.packaging.text() ?: 'jar'
        if (packaging == 'pom') return
        if (packaging != 'aar') { unpackClasses(resolve(ga, 'jar'), into); return }
        def dir = new File(aarDir, ga.replace(':', '_'))
        new ZipFile(resolve(ga, 'aar')).withCloseable { unzip(it, dir, { true }) }
        new File(dir, 'classes.jar').with { if (it.exists()) unpackClasses(it, into) }
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { unpackClasses(it, into) }
        def res = new File(dir, 'res')
        if (into == classesDir && res.exists()) {
            // Debian's aapt (API 29) refuses two newer forms in these libraries
            res.eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    f.text = f.text.replace('<attr name="android:lStar"/>', '').replace('<id name=', '<item type="id" name=')
                }
            }
            resDirs << res
            packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        }
    }
}

// R for the app and every library package, from one aapt run so the ids agree
def gen = new File(target, 'generated-sources/r')
gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', project.properties['framework.res'], '-J', gen.path, '-F', apk.path, '-A', "${project.basedir}/src/main/assets", '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
def sources = []
gen.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
def javac = javax.tools.ToolProvider.systemJavaCompiler
if (javac.run(null, null, null, (['-d', classesDir.path, '-nowarn'] + sources) as String[]) != 0) throw new RuntimeException('javac of R failed')

// Robolectric finds the manifest and resources here
def config = new File(testClassesDir, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\nandroid_resource_apk=${apk.path}\n"
stamp.text = listing
log.info("Android libraries: ${mainSet.size()} main, ${testSet.size()} test")
