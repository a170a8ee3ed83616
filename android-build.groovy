// Maven has no Android plugin here. This script, run by gmavenplus before compilation:
// unpacks each AAR's classes.jar (and libs/*.jar) into the class output folders (test AARs into
// test-classes), extracts each AAR's res/ for aapt, packages them with the app's own res into
// target/resources.ap_ (read by Robolectric), and compiles the generated R classes.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.tools.ToolProvider

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def aarRes = new File(target, 'aar-res')
def generated = new File(target, 'generated-r')
def stamp = new File(target, 'android-build.stamp')
def inputs = [new File(project.basedir, 'pom.xml'), new File(project.basedir, 'src/main/AndroidManifest.xml')]
def resRoot = new File(project.basedir, 'src/main/res')
if (resRoot.exists()) resRoot.eachFileRecurse { inputs << it }
if (stamp.exists() && inputs.every { it.lastModified() < stamp.lastModified() }) return

def unjar = { InputStream input, File out ->
    def zin = new ZipInputStream(input)
    def entry
    while ((entry = zin.nextEntry) != null) {
        if (entry.directory || entry.name ==~ /META-INF\/.*\.(SF|RSA|DSA)/) continue
        def file = new File(out, entry.name)
        file.parentFile.mkdirs()
        file.withOutputStream { it << zin }
    }
}

def packages = []
def resFolders = []
classes.mkdirs()
testClasses.mkdirs()
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def out = artifact.scope == 'test' ? testClasses : classes
    def zip = new ZipFile(artifact.file)
    zip.entries().findAll { !it.directory }.each { entry ->
        if (entry.name == 'classes.jar' || (entry.name.startsWith('libs/') && entry.name.endsWith('.jar'))) {
            unjar(zip.getInputStream(entry), out)
        } else if (entry.name == 'AndroidManifest.xml') {
            def pkg = (zip.getInputStream(entry).text =~ /package="([^"]+)"/)
            if (pkg.find()) packages << pkg.group(1)
        } else if (entry.name.startsWith('res/') && artifact.scope != 'test') {
            def file = new File(aarRes, "${artifact.artifactId}/${entry.name}")
            file.parentFile.mkdirs()
            def text = zip.getInputStream(entry).bytes
            if (entry.name.endsWith('.xml') && entry.name.contains('/values')) {
                // aapt v1 reads neither <id name=".."/> nor android:lStar (newer than its framework).
                def xml = new String(text, 'UTF-8')
                    .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .readLines().findAll { !it.contains('<attr name="android:lStar"') }.join('\n')
                    .replaceAll(/\s+android:lStar="[^"]*"/, '')
                file.text = xml
            } else {
                file.bytes = text
            }
            def folder = new File(aarRes, "${artifact.artifactId}/res")
            if (!resFolders.contains(folder)) resFolders << folder
        }
    }
    zip.close()
}

generated.deleteDir()
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '--extra-packages', packages.unique().join(':'),
               '-J', generated.path,
               '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
               '-S', resRoot.path]
resFolders.each { command += ['-S', it.path] }
command += ['-I', project.properties['framework.res'], '-F', new File(target, 'resources.ap_').path]
def process = command.execute()
def errors = new StringBuffer()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$errors")

def sources = []
generated.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
def javac = ToolProvider.systemJavaCompiler
if (javac.run(null, null, null, *(['-nowarn', '-encoding', 'UTF-8', '-d', classes.path] + sources)) != 0) {
    throw new IllegalStateException('R classes did not compile')
}
stamp.text = new Date().toString()
