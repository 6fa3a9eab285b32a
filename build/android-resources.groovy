// Android resources for plain Maven + Robolectric, with Debian's aapt (v1).
// Run by gmavenplus-plugin in the app module (generate-sources); bindings: project, session, log.
//
//  1. public.xml from the hand-written R.java (so aapt gives the app's resources the SAME ids)
//  2. merged AndroidManifest.xml (app + <application> children and permissions of every AAR)
//  3. aapt package  -> target/aapt/resources.ap_ (resource APK) + target/aapt/R.txt (all ids)
//  4. check: every id in the hand-written R equals aapt's id (build fails otherwise)
//  5. library R classes (androidx.core.R, ...) from each AAR's R.txt with the merged ids
//     -> target/generated-sources/aapt (the app's own R is NOT generated: R.java is the source)
//  6. com/android/tools/test_config.properties on the test class path for Robolectric

import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import java.security.MessageDigest

def t0 = System.currentTimeMillis()
File base = project.basedir
File target = new File(project.build.directory)
File work = new File(target, 'aapt')
File genSrc = new File(target, 'generated-sources/aapt')
File testOut = new File(project.build.testOutputDirectory)
File srcMain = base.toPath().resolve(project.properties['android.src.dir'] ?: 'src/main').toFile().canonicalFile
File manifestIn = new File(srcMain, 'AndroidManifest.xml')
File resIn = new File(srcMain, 'res')
File assetsIn = new File(srcMain, 'assets')
File aarIndex = base.toPath().resolve(project.properties['android.deps.index'] ?: '../android-deps/target/android-deps/aars.tsv').toFile().canonicalFile
File scriptFile = new File(project.properties['android.build.dir'] ?: new File(base, '../build').path, 'android-resources.groovy').canonicalFile
String aapt = project.properties['aapt.executable'] ?: 'aapt'
String ANDROID = 'http://schemas.android.com/apk/res/android'
String TOOLS = 'http://schemas.android.com/tools'

if (!aarIndex.file) throw new IllegalStateException("${aarIndex} missing: build the android-deps module first")

// ---- framework resources for aapt -I: android-all 14 (aapt 10 cannot read the 15 resources.arsc)
RepositorySystem system = session.container.lookup(RepositorySystem)
File frameworkJar = system.resolveArtifact(session.repositorySession, new ArtifactRequest(
        new DefaultArtifact("org.robolectric:android-all:${project.properties['android.all.aapt.version']}"),
        project.remoteProjectRepositories, null)).artifact.file

// ---- up-to-date check ------------------------------------------------------------------
def appPackage = new groovy.xml.XmlSlurper(false, false).parse(manifestIn).@package.text()
File rJava = new File(srcMain, "java/${appPackage.replace('.', '/')}/R.java")
def sha = MessageDigest.getInstance('SHA-256')
[scriptFile, manifestIn, rJava, aarIndex].each { sha.update(it.path.bytes); if (it.file) sha.update(it.bytes) }
[resIn, assetsIn].findAll { it.directory }.each { d ->
    d.eachFileRecurse(groovy.io.FileType.FILES) { f -> sha.update(f.path.bytes); sha.update(f.bytes) } }
sha.update(frameworkJar.path.bytes)
String stamp = sha.digest().encodeHex().toString()
File stampFile = new File(work, 'stamp')
File props = new File(testOut, 'com/android/tools/test_config.properties')
if (stampFile.file && stampFile.text == stamp && new File(work, 'resources.ap_').file && genSrc.directory) {
    if (!props.file) { props.parentFile.mkdirs(); props.text = new File(work, 'test_config.properties').text }
    log.info("android-resources: up to date (${work}/resources.ap_)")
    return
}
[work, genSrc].each { if (it.exists()) it.deleteDir(); it.mkdirs() }

def copyTree = { File from, File to ->
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File d = new File(to, from.toPath().relativize(f.toPath()).toString()); d.parentFile.mkdirs()
        java.nio.file.Files.copy(f.toPath(), d.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) } }

// aapt2-only syntax -> aapt v1 syntax
String aapt1Compat(String x) {
    x.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
     .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
     // aapt v1 reads a layout top-down: a forward "@id/x" fails; "@+id/x" declares it
     .replaceAll(/="@id\//, '="@+id/')
}

// ---- is R.<type>.<name> defined by the app's res/? ------------------------------------------------
@groovy.transform.Field Map<File, String> valuesText = [:]
@groovy.transform.Field Set<String> FILE_TYPES = ['anim', 'animator', 'drawable', 'font', 'interpolator', 'layout', 'menu',
                                                 'mipmap', 'navigation', 'raw', 'transition', 'xml'] as Set
boolean resourceExists(File res, String type, String name) {
    if (!res.directory) return false
    def dirs = res.listFiles().findAll { it.directory }
    if (dirs.any { d -> (d.name == type || d.name.startsWith(type + '-')) && d.listFiles().any { it.name.replaceAll(/\..*$/, '') == name } }) return true
    if (type in FILE_TYPES && type != 'drawable' && type != 'mipmap') return false
    String all = dirs.findAll { it.name == 'values' || it.name.startsWith('values-') || (type == 'id' && it.name.startsWith('layout')) }
            .collectMany { d -> d.listFiles().findAll { it.name.endsWith('.xml') } }
            .collect { f -> valuesText.computeIfAbsent(f) { it.getText('UTF-8') } }.join('\n')
    String dotted = java.util.regex.Pattern.quote(name).replace('_', '[._]')
    switch (type) {
        case 'id': return all =~ /@\+id\/${java.util.regex.Pattern.quote(name)}\b/ || all =~ /<item[^>]*type="id"[^>]*name="${java.util.regex.Pattern.quote(name)}"/ || all =~ /<item[^>]*name="${java.util.regex.Pattern.quote(name)}"[^>]*type="id"/
        case 'style': return all =~ /<style[^>]*name="${dotted}"/
        case 'array': return all =~ /<(string-|integer-)?array[^>]*name="${java.util.regex.Pattern.quote(name)}"/
        default: return all =~ /<(${type}|item[^>]*type="${type}")[^>]*name="${java.util.regex.Pattern.quote(name)}"/
    }
}

// ---- AARs (index written by android-deps) ------------------------------------------------
List<Map> aars = aarIndex.readLines().findAll { it.trim() }.collect { l ->
    def c = l.split('\t'); [scope: c[0], coord: c[1], pkg: c[2], dir: new File(c[3]), res: c[4] == 'res'] }

// ---- 1. app res + public.xml generated from the hand-written R.java ----------------------
File resApp = new File(work, 'res-app')
if (resIn.directory) copyTree(resIn, resApp)
List<List> handIds = []   // [type, name, id]
if (rJava.file) {
    String type = null
    rJava.eachLine { line ->
        def c = line =~ /^\s*public static final class (\w+)\s*\{/
        if (c.find()) { type = c.group(1); return }
        def f = line =~ /^\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/
        if (type && type != 'styleable' && f.find()) {
            String v = f.group(2)
            handIds << [type, f.group(1), v.startsWith('0x') ? Long.parseLong(v.substring(2), 16) as int : Long.parseLong(v) as int]
        }
    }
    // aapt v1 aborts ("First type is not attr!") unless attr is type 0x01; aapt2 numbers types
    // alphabetically (anim=0x01, attr=0x04 when the app has anims), so such an R.java must be renumbered
    def typeIdsOf = { String t -> handIds.findAll { it[0] == t }.collect { (it[2] >>> 16) & 0xff }.unique() }
    def wrong = handIds.findAll { t, n, id -> (t == 'attr') != (((id >>> 16) & 0xff) == 1) }
    if (wrong) throw new IllegalStateException("aapt v1 needs R.attr.* to be 0x7f01xxxx and no other type there; " +
            "${rJava.name} has attr types ${typeIdsOf('attr').collect { Integer.toHexString(it) }} and " +
            "${wrong.findAll { it[0] != 'attr' }.collect { it[0] }.unique()} at 0x01. Renumber those fields " +
            "(e.g. swap the type byte of R.attr and R.anim: 0x7f04xxxx <-> 0x7f01xxxx)")

    // only the resources that src/main/res holds keep their R.java ids; the others are not packaged
    List<List> absent = handIds.findAll { t, n, id -> !resourceExists(resIn, t, n) }
    new File(work, 'absent-resources.txt').text = absent.collect { t, n, id -> "${t}/${n}" }.join('\n') + '\n'
    handIds.removeAll(absent)
    log.info("android-resources: ${handIds.size()} R.java ids kept, ${absent.size()} name no resource (${work}/absent-resources.txt)")
    File pub = new File(resApp, 'values/public_generated_from_R.xml'); pub.parentFile.mkdirs()
    pub.text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from ${rJava.name}: keeps the hand-written ids -->\n<resources>\n" +
            // aapt v1 checks public ids before it reads the @+id/ in layouts: declare ids here too
            handIds.findAll { it[0] == 'id' }.collect { t, n, id -> "  <item type=\"id\" name=\"${n}\"/>\n" }.join('') +
            handIds.collect { t, n, id -> "  <public type=\"${t}\" name=\"${n}\" id=\"0x${Integer.toHexString(id)}\"/>" }.join('\n') + "\n</resources>\n"
}

// ---- 2. merged manifest -------------------------------------------------------------------
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def parseManifest = { File f -> dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
        f.getText('UTF-8').replace('${applicationId}', appPackage).getBytes('UTF-8'))) }
def doc = parseManifest(manifestIn)
def root = doc.documentElement
def app = root.getElementsByTagName('application').item(0) ?: root.appendChild(doc.createElement('application'))
def nameOf = { el -> el.getAttributeNS(ANDROID, 'name') }
Set<String> seen = new HashSet<>()
Map<String, Object> fromLibraries = [:]
def kids = { el -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it.nodeType == 1 } }
kids(app).each { seen << it.tagName + ':' + nameOf(it) }
kids(root).each { seen << it.tagName + ':' + nameOf(it) }
def stripTools = { el ->
    def walk; walk = { e ->
        (0..<e.attributes.length).collect { e.attributes.item(it) }.findAll { it.namespaceURI == TOOLS }.each { e.removeAttributeNode(it) }
        kids(e).each { walk(it) } }
    walk(el); el }
aars.each { a ->
    File mf = new File(a.dir, 'AndroidManifest.xml')
    if (!mf.file) return
    def ld = parseManifest(mf).documentElement
    kids(ld).findAll { it.tagName in ['uses-permission', 'permission'] }.each { el ->
        if (seen.add(el.tagName + ':' + nameOf(el))) root.insertBefore(stripTools(doc.importNode(el, true)), app) }
    def lapp = ld.getElementsByTagName('application').item(0)
    if (lapp) kids(lapp).findAll { it.tagName in ['activity', 'activity-alias', 'service', 'receiver', 'provider', 'meta-data'] }.each { el ->
        if (el.getAttributeNS(TOOLS, 'node') == 'remove') return
        def key = el.tagName + ':' + nameOf(el)
        if (seen.add(key)) { fromLibraries[key] = app.appendChild(stripTools(doc.importNode(el, true))); return }
        // a component that several libraries declare (androidx.startup's InitializationProvider)
        // gets the meta-data of each, as the manifest merger does
        def known = fromLibraries[key]
        if (known == null) return
        Set<String> names = kids(known).collect { nameOf(it) } as Set
        kids(el).findAll { it.tagName == 'meta-data' && names.add(nameOf(it)) }.each { known.appendChild(stripTools(doc.importNode(it, true))) }
    }
}
File manifest = new File(work, 'AndroidManifest.xml')
def tf = TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(OutputKeys.INDENT, 'yes')
manifest.withOutputStream { tf.transform(new DOMSource(doc), new StreamResult(it)) }

// ---- merged assets --------------------------------------------------------------------------
File assets = new File(work, 'assets'); assets.mkdirs()
aars.each { a -> File d = new File(a.dir, 'assets'); if (d.directory) copyTree(d, assets) }
if (assetsIn.directory) copyTree(assetsIn, assets)

// ---- 3. aapt ----------------------------------------------------------------------------------
File rAppDir = new File(work, 'r-app'); rAppDir.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
                    '-M', manifest.path, '-I', frameworkJar.path, '-A', assets.path,
                    '-F', new File(work, 'resources.ap_').path, '-J', rAppDir.path, '--output-text-symbols', work.path]
if (resApp.directory) cmd += ['-S', resApp.path]
// aapt (v1) predates some syntax that AARs built with aapt2 use: rewrite a copy of each AAR's res
int compatFixes = 0
aars.findAll { it.res }.eachWithIndex { a, i ->
    File from = new File(a.dir, 'res'), to = new File(work, "lib-res/${i}-${a.coord.replace(':', '_')}")
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File d = new File(to, from.toPath().relativize(f.toPath()).toString()); d.parentFile.mkdirs()
        if (f.name.endsWith('.xml') && (f.parentFile.name.startsWith('values') || f.parentFile.name.startsWith('layout'))) {
            String x = f.getText('UTF-8'), y = aapt1Compat(x)
            if (x != y) compatFixes++
            d.setText(y, 'UTF-8')
        } else java.nio.file.Files.copy(f.toPath(), d.toPath())
    }
    cmd += ['-S', to.path]
}
log.info("android-resources: ${compatFixes} AAR values/layout files rewritten for aapt v1")
new File(work, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
log.info("android-resources: ${cmd.take(4).join(' ')} ... (${aars.count { it.res }} AAR res dirs; full line in ${work}/aapt-command.txt)")
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
String out = proc.inputStream.getText('UTF-8')
int rc = proc.waitFor()
new File(work, 'aapt-output.txt').text = out
if (rc != 0) { log.error(out.readLines().take(60).join('\n')); throw new IllegalStateException("aapt failed (${rc}); see ${work}/aapt-output.txt") }

// ---- merged symbol table from aapt's R.txt ----------------------------------------------------------
// lines: "int <type> <name> <value>" or "int[] styleable <name> { a, b }"
Map<String, String> merged = [:]     // "type/name" -> "int|int[]\tvalue"
new File(work, 'R.txt').eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.matches()) merged["${m.group(2)}/${m.group(3)}"] = m.group(1) + '\t' + m.group(4).trim()
}

// ---- 4. hand-written R must match --------------------------------------------------------------------
List<String> bad = handIds.findAll { t, n, id ->
    def v = merged["${t}/${n}"]; v == null || Long.decode(v.split('\t')[1]) as int != id
}.collect { t, n, id -> "R.${t}.${n}=0x${Integer.toHexString(id)} but aapt gave ${merged["${t}/${n}"] ?: 'nothing'}" }
if (bad) throw new IllegalStateException("hand-written R.java disagrees with aapt:\n  " + bad.join('\n  '))
log.info("android-resources: ${handIds.size()} ids in ${rJava.name} match aapt")

// ---- 5. library R classes --------------------------------------------------------------------------
Map<String, Map<String, List<String>>> byPkg = [:]   // pkg -> type -> lines
aars.each { a ->
    File rtxt = new File(a.dir, 'R.txt')
    if (!a.pkg || a.pkg == appPackage || !rtxt.file) return
    def types = byPkg.computeIfAbsent(a.pkg) { [:] }
    rtxt.eachLine { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (!m.find()) return
        String t = m.group(2), n = m.group(3)
        def v = merged["${t}/${n}"]
        if (v == null) return      // not in the merged table (should not happen; aapt would have failed)
        def (kind, value) = v.split('\t')
        String decl = kind == 'int[]' ? "public static final int[] ${n} = ${value};" : "public static int ${n} = ${value};"
        types.computeIfAbsent(t) { new LinkedHashSet<String>() } << decl
    }
}
byPkg.each { pkg, types ->
    File f = new File(genSrc, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
    f.text = "package ${pkg};\n\n/** Generated by build/android-resources.groovy from the AAR's R.txt and aapt's merged ids. */\n" +
            "public final class R {\n  private R() {}\n" +
            types.collect { t, decls -> "  public static final class ${t} {\n    private ${t}() {}\n" + decls.collect { "    ${it}" }.join('\n') + "\n  }\n" }.join('') +
            "}\n"
}

// ---- 6. Robolectric's build-system config --------------------------------------------------------------
String cfg = [
        "android_merged_manifest=${manifest.absolutePath}",
        "android_resource_apk=${new File(work, 'resources.ap_').absolutePath}",
        "android_merged_assets=${assets.absolutePath}",
        "android_custom_package=${appPackage}"].join('\n') + '\n'
new File(work, 'test_config.properties').text = cfg
props.parentFile.mkdirs(); props.text = cfg
stampFile.text = stamp
log.info("android-resources: resources.ap_ + R for ${byPkg.size()} library packages in ${(System.currentTimeMillis() - t0) / 1000}s")
