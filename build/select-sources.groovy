// Picks the main sources that are in the build. Run by gmavenplus-plugin in the app module (initialize).
// Every file under src/main/java is linked into target/main-sources, except those that README.md lists
// under a heading that starts "Not in the build" (lines "- `src/main/java/<path or glob>` ...").
// kotlinc and javac compile target/main-sources; an edit of a linked file is an edit of the original.

import java.nio.file.FileSystems
import java.nio.file.Files

File root = new File(project.basedir, '..').canonicalFile
File src = new File(root, 'src/main/java')
File out = new File(project.build.directory, 'main-sources')

List<String> globs = []
boolean inList = false
new File(root, 'README.md').eachLine { line ->
    if (line.startsWith('#')) { inList = line.replaceAll(/^#+\s*/, '').startsWith('Not in the build'); return }
    def m = line =~ /^\s*- `(src\/main\/java\/[^`]+)`/
    if (inList && m.find()) globs << m.group(1)
}
def matchers = globs.collect { FileSystems.default.getPathMatcher('glob:' + it) }

if (out.exists()) out.deleteDir()
int kept = 0, left = 0
Set<String> used = new HashSet<>()
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = root.toPath().relativize(f.toPath())
    def hit = matchers.findIndexOf { it.matches(rel) }
    if (hit >= 0) { left++; used << globs[hit]; return }
    File link = new File(out, src.toPath().relativize(f.toPath()).toString())
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
    kept++
}
def unused = globs - used
if (unused) throw new IllegalStateException("README.md leaves out files that do not exist: ${unused}")
log.info("select-sources: ${kept} files in the build, ${left} left out (README.md)")
