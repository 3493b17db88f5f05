/*
 * Builds static lookup tables that map extension and file-name keys to ContentType values, split
 * into binary groups and text languages, and answers mode, MIME-type and prose queries from them.
 * Every map is filled once during class initialization, in declaration order, and later maps copy
 * earlier ones through double-brace HashMap subclasses. Text languages are Language objects whose
 * extension and file maps are merged into one table; that merge throws if two different
 * ContentType objects claim one key. For that reason the header type listed by C, C++ and
 * Objective C is a single enum-held instance. The top-level ALL map layers text entries over
 * binary ones, and the public static methods look a string up there, returning an empty string
 * when nothing matches.
 */
package com.jetbrains.upsource.util.contentTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import static com.jetbrains.upsource.util.CollectionUtil.asSet;
import static com.jetbrains.upsource.util.contentTypes.ContentType.ALL_MODES;
import static com.jetbrains.upsource.util.contentTypes.ContentType.fromExtension;
import static com.jetbrains.upsource.util.contentTypes.ContentType.fromFileName;

/**
 * Final holder whose tables are all built during class initialization; the public methods only
 * read from them, and the JVM makes the finished maps visible to every thread once class
 * initialization completes.
 */
public final class FileExtensions {

    /**
     * Binary groups pass only an extension to fromExtension, unlike most text languages, which
     * also pass two more strings to it.
     */
    public static final class Binary {

        /**
         * asContentTypesMap turns the listed content types into a map keyed by strings it derives
         * from each one; the later binary maps copy this one.
         */
        public static final Map<String, ContentType> PACKAGES = FileExtensionsInternalUtils.asContentTypesMap(
                fromExtension("aar"),
                fromExtension("apk"),
                fromExtension("cab"),
                fromExtension("deb"),
                fromExtension("dmg"),
                fromExtension("ear"),
                fromExtension("iso"),
                fromExtension("jar"),
                fromExtension("msi"),
                fromExtension("rpm"),
                fromExtension("war"));

        /**
         * Double-brace initializer: an anonymous HashMap subclass whose instance block runs while
         * the static field is initialized. It reads PACKAGES, so it must stay below that field;
         * moved above it, PACKAGES would still be null here and putAll would throw a
         * NullPointerException during class initialization.
         */
        public static final Map<String, ContentType> ARCHIVES = new HashMap<String, ContentType>() {{
            // Every package entry is also an archive entry, so ARCHIVES is a superset of PACKAGES.
            putAll(PACKAGES);
            // Added after PACKAGES, so if a key appeared in both, HashMap.putAll would keep this
            // group's value.
            putAll(FileExtensionsInternalUtils.asContentTypesMap(
                    fromExtension("7z"),
                    fromExtension("ace"),
                    fromExtension("bz2"),
                    fromExtension("gz"),
                    fromExtension("rar"),
                    fromExtension("sit"),
                    fromExtension("tar"),
                    fromExtension("tgz"),
                    fromExtension("xz"),
                    fromExtension("zip")));
        }};

        /**
         * Compiled and native binaries; merged into Binary.ALL below.
         */
        public static final Map<String, ContentType> EXECUTABLES = FileExtensionsInternalUtils.asContentTypesMap(
                fromExtension("bin"),
                fromExtension("class"),
                fromExtension("dll"),
                fromExtension("exe"),
                fromExtension("so"));

        /**
         * Raster image formats; merged into Binary.ALL below.
         */
        public static final Map<String, ContentType> IMAGES = FileExtensionsInternalUtils.asContentTypesMap(
                fromExtension("bmp"),
                fromExtension("gif"),
                fromExtension("jpeg"),
                fromExtension("jpg"),
                fromExtension("png"),
                fromExtension("tiff"));

        /**
         * Font formats; merged into Binary.ALL below.
         */
        public static final Map<String, ContentType> FONTS = FileExtensionsInternalUtils.asContentTypesMap(
                fromExtension("ttf"),
                fromExtension("eot"),
                fromExtension("woff"),
                fromExtension("woff2"));

        /**
         * Holds one entry, but it is kept as its own group so callers can test document types
         * apart from the other binaries.
         */
        public static final Map<String, ContentType> DOCUMENTS = FileExtensionsInternalUtils.asContentTypesMap(
                fromExtension("pdf"));

        /**
         * Catch-all group for binary types that fit none of the groups above.
         */
        public static final Map<String, ContentType> OTHERS = FileExtensionsInternalUtils.asContentTypesMap(
                fromExtension("keystore"));

        /**
         * Union of every binary group, copied into FileExtensions.ALL. HashMap.putAll overwrites
         * existing keys, so for a key in several groups the group put last wins. Putting PACKAGES
         * again after ARCHIVES leaves the same values, because ARCHIVES already holds those
         * entries.
         */
        public static final Map<String, ContentType> ALL = new HashMap<String, ContentType>() {{
            putAll(ARCHIVES);
            putAll(PACKAGES);
            putAll(EXECUTABLES);
            putAll(IMAGES);
            putAll(FONTS);
            putAll(DOCUMENTS);
            putAll(OTHERS);
        }};

    }

    /**
     * Text side of the tables: language definitions plus the prose and combined maps derived from
     * them.
     */
    public static final class Text {

        /**
         * Each constant is a Language built from a display name, an optional Language.TYPE, a set
         * of extension content types and, for some, a set of file-name content types. The derived
         * maps at the end of this class read these constants through ALL_LANGUAGES.
         */
        public static final class Languages {

            /**
             * This group and the entries that follow pass Language.TYPE.PROSE, so their extension
             * maps feed Text.PROSE_EXTENSIONS and isProseFile.
             */
            public static final Language Creole = new Language("Creole", Language.TYPE.PROSE, asSet(fromExtension("creole")));
            public static final Language GettextCatalog = new Language("Gettext Catalog", Language.TYPE.PROSE, asSet(fromExtension("po"), fromExtension("pot")));
            public static final Language Mediawiki = new Language("Mediawiki", Language.TYPE.PROSE, asSet(fromExtension("mediawiki"), fromExtension("wiki")));
            public static final Language Org = new Language("Org", Language.TYPE.PROSE, asSet(fromExtension("org")));
            /**
             * Unlike its prose neighbours, Pod passes the two extra strings to fromExtension, so
             * lookups of its key return non-empty mode and MIME values taken from that
             * ContentType.
             */
            public static final Language Pod = new Language("Pod", Language.TYPE.PROSE, asSet(fromExtension("pod", "text/x-perl", "perl")));
            public static final Language Rdoc = new Language("Rdoc", Language.TYPE.PROSE, asSet(fromExtension("rdoc")));
            public static final Language RMarkdown = new Language("RMarkdown", Language.TYPE.PROSE, asSet(fromExtension("rmd", "text/x-markdown", "markdown")));
            public static final Language Textile = new Language("Textile", Language.TYPE.PROSE, asSet(fromExtension("textile", "text/x-textile", "textile")));
            /**
             * Multi-part suffixes such as rest.txt and rst.txt are listed as entries of their own
             * next to rest and rst.
             */
            public static final Language ReStructuredText = new Language("reStructuredText", Language.TYPE.PROSE, asSet(
                    fromExtension("rest", "text/x-rst", "rst"),
                    fromExtension("rest.txt", "text/x-rst", "rst"),
                    fromExtension("rst", "text/x-rst", "rst"),
                    fromExtension("rst.txt", "text/x-rst", "rst")));

            /**
             * Listed with TYPE.PROSE, so its key counts as prose in isProseFile.
             */
            public static final Language PlainText = new Language("Plain text", Language.TYPE.PROSE, asSet(fromExtension("txt")));
            /**
             * The header entry is not built here but taken from MULTI_LANGUAGE_TYPES.H. C++ and
             * Objective C reuse that object, so the reference comparison in
             * ALL_EXTENSIONS_AND_FILES sees one instance and does not throw.
             */
            public static final Language C = new Language("C", asSet(fromExtension("c", "text/x-csrc", "clike"), MULTI_LANGUAGE_TYPES.H.myContentType));
            /**
             * cmake.in is listed as an extension in its own right, next to cmake.
             */
            public static final Language CMake = new Language("CMake", asSet(fromExtension("cmake", "text/x-cmake", "cmake"), fromExtension("cmake.in", "text/x-cmake", "cmake")));
            public static final Language CSON = new Language("CSON", asSet(fromExtension("cson", "text/x-coffeescript", "coffeescript")));
            /**
             * Like the binary groups, this language passes only the extension to fromExtension.
             */
            public static final Language CSV = new Language("CSV", asSet(fromExtension("csv"), fromExtension("tsv")));
            public static final Language AsciiDoc = new Language("AsciiDoc", asSet(
                    fromExtension("adoc", "text/x-asciidoc", "asciidoc"),
                    fromExtension("asc", "text/x-asciidoc", "asciidoc"),
                    fromExtension("asciidoc", "text/x-asciidoc", "asciidoc")));
            public static final Language C_SHARP = new Language("C#", asSet(
                    fromExtension("cs", "text/x-csharp", "clike"),
                    fromExtension("cshtml", "text/x-csharp", "clike"),
                    fromExtension("csx", "text/x-csharp", "clike")));
            /**
             * Shares MULTI_LANGUAGE_TYPES.H with C and Objective C; the other header suffixes are
             * built here and belong only to C++.
             */
            public static final Language C_PLUS_PLUS = new Language("C++", asSet(
                    fromExtension("cpp", "text/x-c++src", "clike"),
                    fromExtension("c++", "text/x-c++src", "clike"),
                    fromExtension("cc", "text/x-c++src", "clike"),
                    fromExtension("cxx", "text/x-c++src", "clike"),
                    MULTI_LANGUAGE_TYPES.H.myContentType,
                    fromExtension("h++", "text/x-c++src", "clike"),
                    fromExtension("hh", "text/x-c++hdr", "clike"),
                    fromExtension("hpp", "text/x-c++hdr", "clike"),
                    fromExtension("hxx", "text/x-c++hdr", "clike"),
                    fromExtension("ipp", "text/x-c++src", "clike"),
                    fromExtension("tcc", "text/x-c++src", "clike"),
                    fromExtension("tpp", "text/x-c++src", "clike")));
            public static final Language CSS = new Language("CSS", asSet(fromExtension("css", "text/css", "css")));
            public static final Language Clojure_ClojureScript = new Language("Clojure/ClojureScript", asSet(
                    fromExtension("boot", "text/x-clojure", "clojure"),
                    fromExtension("cl2", "text/x-clojure", "clojure"),
                    fromExtension("clj", "text/x-clojure", "clojure"),
                    fromExtension("cljc", "text/x-clojure", "clojure"),
                    fromExtension("cljs", "text/x-clojurescript", "clojure"),
                    fromExtension("cljs.hl", "text/x-clojurescript", "clojure"),
                    fromExtension("cljscm", "text/x-clojurescript", "clojure"),
                    fromExtension("cljx", "text/x-clojure", "clojure"),
                    fromExtension("hic", "text/x-clojure", "clojure")));
            public static final Language CoffeeScript = new Language("CoffeeScript", asSet(
                    fromExtension("cake", "text/x-coffeescript", "coffeescript"),
                    fromExtension("cjsx", "text/x-coffeescript", "coffeescript"),
                    fromExtension("coffee", "text/x-coffeescript", "coffeescript"),
                    fromExtension("iced", "text/x-coffeescript", "coffeescript")));
            public static final Language Crystal = new Language("Crystal", asSet(fromExtension("cr", "text/x-crystal", "crystal")));
            public static final Language COBOL = new Language("COBOL", asSet(
                    fromExtension("cbl", "text/x-cobol", "cobol"),
                    fromExtension("ccp", "text/x-cobol", "cobol"),
                    fromExtension("cob", "text/x-cobol", "cobol"),
                    fromExtension("cobol", "text/x-cobol", "cobol"),
                    fromExtension("cpy", "text/x-cobol", "cobol")));
            public static final Language D = new Language("D", asSet(fromExtension("d", "text/x-d", "d"), fromExtension("di", "text/x-d", "d")));
            public static final Language Dart = new Language("Dart", asSet(fromExtension("dart", "application/dart", "dart")));
            public static final Language Diff = new Language("Diff", asSet(fromExtension("diff", "text/x-diff", "diff"), fromExtension("patch", "text/x-diff", "diff")));
            /**
             * Passes an empty set where other two-set languages pass fromExtension entries, so its
             * only entries come from fromFileName and it is never returned by
             * getLanguagesByFileExtension.
             */
            public static final Language Dockerfile = new Language("Dockerfile", Collections.emptySet(), asSet(fromFileName("Dockerfile", "text/x-dockerfile", "dockerfile")));
            public static final Language DTD = new Language("DTD", asSet(fromExtension("dtd", "application/xml-dtd", "dtd")));
            public static final Language Fortran = new Language("Fortran", asSet(
                    fromExtension("f", "text/x-fortran", "fortran"),
                    fromExtension("f03", "text/x-fortran", "fortran"),
                    fromExtension("f08", "text/x-fortran", "fortran"),
                    fromExtension("f77", "text/x-fortran", "fortran"),
                    fromExtension("f90", "text/x-fortran", "fortran"),
                    fromExtension("f95", "text/x-fortran", "fortran"),
                    fromExtension("for", "text/x-fortran", "fortran"),
                    fromExtension("fpp", "text/x-fortran", "fortran")));
            /**
             * Uses the same two extra strings as Groovy but is a separate Language, so its key
             * maps only to this object.
             */
            public static final Language Gradle = new Language("Gradle", asSet(fromExtension("gradle", "text/x-groovy", "groovy")));
            /**
             * Uses the same strings as Clojure while remaining its own language with its own key.
             */
            public static final Language EDN = new Language("EDN", asSet(fromExtension("edn", "text/x-clojure", "clojure")));
            public static final Language Elixir = new Language("Elixir", asSet(fromExtension("ex", "text/x-elixir", "elixir"), fromExtension("exs", "text/x-elixir", "elixir")));
            public static final Language Elm = new Language("Elm", asSet(fromExtension("elm", "text/x-elm", "elm")));
            public static final Language Erlang = new Language("Erlang", asSet(
                    fromExtension("erl", "text/x-erlang", "erlang"),
                    fromExtension("es", "text/x-erlang", "erlang"),
                    fromExtension("escript", "text/x-erlang", "erlang"),
                    fromExtension("hrl", "text/x-erlang", "erlang")));
            public static final Language F_SHARP = new Language("F#", asSet(
                    fromExtension("fs", "text/x-fsharp", "mllike"),
                    fromExtension("fsi", "text/x-fsharp", "mllike"),
                    fromExtension("fsx", "text/x-fsharp", "mllike")));
            public static final Language Gherkin = new Language("Gherkin", asSet(fromExtension("feature", "text/x-feature", "gherkin")));
            public static final Language Go = new Language("Go", asSet(fromExtension("go", "text/x-go", "go")));
            public static final Language Groovy = new Language("Groovy", asSet(
                    fromExtension("gant", "text/x-groovy", "groovy"),
                    fromExtension("gdsl", "text/x-groovy", "groovy"),
                    fromExtension("gpp", "text/x-groovy", "groovy"),
                    fromExtension("groovy", "text/x-groovy", "groovy"),
                    fromExtension("grt", "text/x-groovy", "groovy"),
                    fromExtension("grunit", "text/x-groovy", "groovy"),
                    fromExtension("gtpl", "text/x-groovy", "groovy"),
                    fromExtension("gvy", "text/x-groovy", "groovy")));
            /**
             * This entry and FreeMarker reuse HTML's two extra strings but are built without the
             * TYPE.PROSE argument that HTML gets.
             */
            public static final Language GroovyServerPages = new Language("Groovy server pages", asSet(fromExtension("gsp", "text/html", "htmlmixed")));
            public static final Language FreeMarker = new Language("FreeMaker", asSet(fromExtension("ftl", "text/html", "htmlmixed")));
            /**
             * Marked TYPE.PROSE, so all of these extensions count as prose in isProseFile.
             */
            public static final Language HTML = new Language("HTML", Language.TYPE.PROSE, asSet(
                    fromExtension("htm", "text/html", "htmlmixed"),
                    fromExtension("html", "text/html", "htmlmixed"),
                    fromExtension("html.hl", "text/html", "htmlmixed"),
                    fromExtension("jsf", "text/html", "htmlmixed"),
                    fromExtension("jspf", "text/html", "htmlmixed"),
                    fromExtension("jspx", "text/html", "htmlmixed"),
                    fromExtension("st", "text/html", "htmlmixed"),
                    fromExtension("tag", "text/html", "htmlmixed"),
                    fromExtension("tagf", "text/html", "htmlmixed"),
                    fromExtension("tagx", "text/html", "htmlmixed"),
                    fromExtension("xht", "text/html", "htmlmixed"),
                    fromExtension("xhtml", "text/html", "htmlmixed"),
                    fromExtension("xjsp", "text/html", "htmlmixed")));
            public static final Language Haml = new Language("Haml", asSet(fromExtension("haml", "text/x-haml", "haml")));
            public static final Language Handlebars = new Language("Handlebars", asSet(
                    fromExtension("handlebars", "text/x-handlebars-template", "handlebars"),
                    fromExtension("hbs", "text/x-handlebars-template", "handlebars")));
            public static final Language Haskell = new Language("Haskell", asSet(
                    fromExtension("hs", "text/x-haskell", "haskell"),
                    fromExtension("hsc", "text/x-haskell", "haskell")));
            public static final Language Haxe = new Language("Haxe", asSet(fromExtension("hx", "text/x-haxe", "haxe"), fromExtension("hxml", "text/x-hxml", "haxe")));
            /**
             * Its second extra string is the same one JavaScript uses, so both report the same
             * value from getModeByFileType.
             */
            public static final Language JSON = new Language("JSON", asSet(fromExtension("json", "application/json", "javascript")));
            /**
             * The bare jsp key is defined only here; HTML lists only jspf and jspx.
             */
            public static final Language JSP = new Language("JSP", asSet(fromExtension("jsp", "text/html", "htmlmixed")));
            public static final Language JSX = new Language("JSX", asSet(fromExtension("jsx", "text/jsx", "jsx")));
            public static final Language Java = new Language("Java", asSet(fromExtension("java", "text/x-java", "clike")));
            public static final Language JavaScript = new Language("Javascript", asSet(fromExtension("js", "text/javascript", "javascript")));
            public static final Language Julia = new Language("Julia", asSet(fromExtension("jl", "text/x-julia", "julia")));
            public static final Language Kotlin = new Language("Kotlin", asSet(
                    fromExtension("kt", "text/x-kotlin", "clike"),
                    fromExtension("ktm", "text/x-kotlin", "clike"),
                    fromExtension("kts", "text/x-kotlin", "clike")));
            public static final Language Less = new Language("Less", asSet(fromExtension("less", "text/x-less", "css")));
            public static final Language GSS = new Language("GSS", asSet(fromExtension("gss", "text/x-gss", "css")));
            public static final Language LiterateHaskell = new Language("Literate Haskell", asSet(fromExtension("lhs", "text/x-literate-haskell", "haskell-literate")));
            public static final Language Lua = new Language("Lua", asSet(
                    fromExtension("lua", "text/x-lua", "lua"),
                    fromExtension("nse", "text/x-lua", "lua"),
                    fromExtension("pd_lua", "text/x-lua", "lua"),
                    fromExtension("rbxs", "text/x-lua", "lua"),
                    fromExtension("wlua", "text/x-lua", "lua")));
            /**
             * Marked TYPE.PROSE; together with HTML and the earlier prose languages, these
             * extensions fill PROSE_EXTENSIONS.
             */
            public static final Language Markdown = new Language("Markdown", Language.TYPE.PROSE, asSet(
                    fromExtension("markdown", "text/x-markdown", "markdown"),
                    fromExtension("md", "text/x-markdown", "markdown"),
                    fromExtension("mdown", "text/x-markdown", "markdown"),
                    fromExtension("mdwn", "text/x-markdown", "markdown"),
                    fromExtension("mkd", "text/x-markdown", "markdown"),
                    fromExtension("mkdn", "text/x-markdown", "markdown"),
                    fromExtension("mkdown", "text/x-markdown", "markdown"),
                    fromExtension("ron", "text/x-markdown", "markdown"),
                    fromExtension("workbook", "text/x-markdown", "markdown")));
            /**
             * Three-argument form: the first set holds extension entries and the second holds
             * whole-file-name entries, which reach the lookup tables through getFiles.
             */
            public static final Language Makefile = new Language("Makefile",
                    asSet(
                            fromExtension("mak", "text/x-cmake", "cmake"),
                            fromExtension("make", "text/x-cmake", "cmake"),
                            fromExtension("mk", "text/x-cmake", "cmake"),
                            fromExtension("mkfile", "text/x-cmake", "cmake")
                    ),
                    asSet(
                            fromFileName("BSDmakefile", "text/x-cmake", "cmake"),
                            fromFileName("GNUmakefile", "text/x-cmake", "cmake"),
                            fromFileName("Kbuild", "text/x-cmake", "cmake"),
                            fromFileName("Makefile", "text/x-cmake", "cmake"),
                            fromFileName("Makefile.am", "text/x-cmake", "cmake"),
                            fromFileName("Makefile.boot", "text/x-cmake", "cmake"),
                            fromFileName("Makefile.frag", "text/x-cmake", "cmake"),
                            fromFileName("Makefile.in", "text/x-cmake", "cmake"),
                            fromFileName("Makefile.inc", "text/x-cmake", "cmake"),
                            fromFileName("Makefile.wat", "text/x-cmake", "cmake"),
                            fromFileName("makefile", "text/x-cmake", "cmake"),
                            fromFileName("makefile.sco", "text/x-cmake", "cmake"),
                            fromFileName("mkfile", "text/x-cmake", "cmake")
                    )
            );
            public static final Language OCaml = new Language("OCaml", asSet(
                    fromExtension("eliom", "text/x-ocaml", "mllike"),
                    fromExtension("eliomi", "text/x-ocaml", "mllike"),
                    fromExtension("ml", "text/x-ocaml", "mllike"),
                    fromExtension("ml4", "text/x-ocaml", "mllike"),
                    fromExtension("mli", "text/x-ocaml", "mllike"),
                    fromExtension("mll", "text/x-ocaml", "mllike"),
                    fromExtension("mly", "text/x-ocaml", "mllike")));
            /**
             * Third user of the shared header ContentType, after C and C++.
             */
            public static final Language Objective_C = new Language("Objective C", asSet(fromExtension("m", "text/x-objectivec", "clike"), MULTI_LANGUAGE_TYPES.H.myContentType));
            public static final Language Objective_C_PLUS_PLUS = new Language("Objective C++", asSet(fromExtension("mm", "text/x-objectivec", "clike")));
            public static final Language PHP = new Language("PHP", asSet(
                    fromExtension("aw", "text/x-php", "php"),
                    fromExtension("ctp", "text/x-php", "php"),
                    fromExtension("php", "text/x-php", "php"),
                    fromExtension("php3", "text/x-php", "php"),
                    fromExtension("php4", "text/x-php", "php"),
                    fromExtension("php5", "text/x-php", "php"),
                    fromExtension("php7", "text/x-php", "php"),
                    fromExtension("phps", "text/x-php", "php"),
                    fromExtension("phpt", "text/x-php", "php")));
            public static final Language Pascal_ComponentPascal = new Language("Pascal", asSet(
                    fromExtension("cp", "text/x-pascal", "pascal"),
                    fromExtension("cps", "text/x-pascal", "pascal"),
                    fromExtension("dfm", "text/x-pascal", "pascal"),
                    fromExtension("dpr", "text/x-pascal", "pascal"),
                    fromExtension("inc", "text/x-pascal", "pascal"),
                    fromExtension("lpr", "text/x-pascal", "pascal"),
                    fromExtension("pas", "text/x-pascal", "pascal"),
                    fromExtension("pascal", "text/x-pascal", "pascal"),
                    fromExtension("pp", "text/x-pascal", "pascal")));
            public static final Language Perl = new Language("Perl", asSet(
                    fromExtension("al", "text/x-perl", "perl"),
                    fromExtension("cgi", "text/x-perl", "perl"),
                    fromExtension("fcgi", "text/x-perl", "perl"),
                    fromExtension("perl", "text/x-perl", "perl"),
                    fromExtension("ph", "text/x-perl", "perl"),
                    fromExtension("pl", "text/x-perl", "perl"),
                    fromExtension("plx", "text/x-perl", "perl"),
                    fromExtension("pm", "text/x-perl", "perl"),
                    fromExtension("psgi", "text/x-perl", "perl"),
                    fromExtension("t", "text/x-perl", "perl")));
            public static final Language PowerShell = new Language("PowerShell", asSet(
                    fromExtension("ps1", "application/x-powershell", "powershell"),
                    fromExtension("psd1", "application/x-powershell", "powershell"),
                    fromExtension("psm1", "application/x-powershell", "powershell")));
            /**
             * Only the file-name set names dot-files, so those files map to this language through
             * getFiles, not through their extensions.
             */
            public static final Language Properties = new Language("Properties",
                    asSet(
                            fromExtension("env", "text/x-ini", "properties"),
                            fromExtension("ini", "text/x-ini", "properties"),
                            fromExtension("properties", "text/x-properties", "properties")
                    ),
                    asSet(
                            fromFileName(".buckconfig", "text/x-ini", "properties"),
                            fromFileName(".editorconfig", "text/x-ini", "properties"),
                            fromFileName(".gitmodules", "text/x-ini", "properties")
                    ));
            public static final Language Protobuf = new Language("Protobuf", asSet(fromExtension("proto", "text/x-protobuf", "protobuf")));
            public static final Language Pug = new Language("Pug", asSet(fromExtension("pug", "text/x-pug", "pug"), fromExtension("jade", "text/x-jade", "pug")));
            /**
             * Python's only file-name entry is BUCK; everything else is matched through the
             * extension set.
             */
            public static final Language Python = new Language("Python",
                    asSet(
                            fromExtension("bzl", "text/x-python", "python"),
                            fromExtension("gyp", "text/x-python", "python"),
                            fromExtension("gypi", "text/x-python", "python"),
                            fromExtension("lmi", "text/x-python", "python"),
                            fromExtension("py", "text/x-python", "python"),
                            fromExtension("py3", "text/x-python", "python"),
                            fromExtension("pyde", "text/x-python", "python"),
                            fromExtension("pyi", "text/x-python", "python"),
                            fromExtension("pyp", "text/x-python", "python"),
                            fromExtension("pyt", "text/x-python", "python"),
                            fromExtension("pyw", "text/x-python", "python"),
                            fromExtension("rpy", "text/x-python", "python"),
                            fromExtension("wsgi", "text/x-python", "python"),
                            fromExtension("xpy", "text/x-python", "python")
                    ),
                    asSet(
                            fromFileName("BUCK", "text/x-python", "python")
                    ));
            public static final Language R = new Language("R", asSet(fromExtension("r", "text/x-rsrc", "r")));
            public static final Language Ruby = new Language("Ruby", asSet(
                    fromExtension("builder", "text/x-ruby", "ruby"),
                    fromExtension("gemspec", "text/x-ruby", "ruby"),
                    fromExtension("god", "text/x-ruby", "ruby"),
                    fromExtension("hcl", "text/x-ruby", "ruby"),
                    fromExtension("irbrc", "text/x-ruby", "ruby"),
                    fromExtension("mspec", "text/x-ruby", "ruby"),
                    fromExtension("podspec", "text/x-ruby", "ruby"),
                    fromExtension("rb", "text/x-ruby", "ruby"),
                    fromExtension("rbuild", "text/x-ruby", "ruby"),
                    fromExtension("rbw", "text/x-ruby", "ruby"),
                    fromExtension("rbx", "text/x-ruby", "ruby"),
                    fromExtension("ru", "text/x-ruby", "ruby"),
                    fromExtension("tf", "text/x-ruby", "ruby"),
                    fromExtension("tfvars", "text/x-ruby", "ruby"),
                    fromExtension("thor", "text/x-ruby", "ruby"),
                    fromExtension("watchr", "text/x-ruby", "ruby")));
            public static final Language Rust = new Language("Rust", asSet(fromExtension("rs", "text/x-rustsrc", "rust"), fromExtension("rs.in", "text/x-rustsrc", "rust")));
            public static final Language SAS = new Language("SAS", asSet(fromExtension("sas", "text/x-sas", "sas")));
            public static final Language SCSS = new Language("SCSS", asSet(fromExtension("scss", "text/x-scss", "css")));
            public static final Language SQL = new Language("SQL", asSet(
                    fromExtension("cql", "text/x-sql", "sql"),
                    fromExtension("ddl", "text/x-sql", "sql"),
                    fromExtension("mysql", "text/x-sql", "sql"),
                    fromExtension("prc", "text/x-sql", "sql"),
                    fromExtension("sql", "text/x-sql", "sql"),
                    fromExtension("tab", "text/x-sql", "sql"),
                    fromExtension("udf", "text/x-sql", "sql"),
                    fromExtension("viw", "text/x-sql", "sql")));
            public static final Language Sass = new Language("Sass", asSet(fromExtension("sass", "text/x-sass", "sass")));
            public static final Language Scala = new Language("Scala", asSet(
                    fromExtension("sbt", "text/x-scala", "clike"),
                    fromExtension("sc", "text/x-scala", "clike"),
                    fromExtension("scala", "text/x-scala", "clike")));
            /**
             * The file-name set includes gradlew and PKGBUILD, so those files are treated as Shell
             * even though they have no shell extension.
             */
            public static final Language Shell = new Language("Shell",
                    asSet(
                            fromExtension("bash", "text/x-sh", "shell"),
                            fromExtension("ksh", "text/x-sh", "shell"),
                            fromExtension("sh", "text/x-sh", "shell")
                    ),
                    asSet(
                            fromFileName(".bashrc", "text/x-sh", "shell"),
                            fromFileName(".bash_history", "text/x-sh", "shell"),
                            fromFileName(".bash_logout", "text/x-sh", "shell"),
                            fromFileName(".bash_profile", "text/x-sh", "shell"),
                            fromFileName("gradlew", "text/x-sh", "shell"),
                            fromFileName("PKGBUILD", "text/x-sh", "shell")
                    ));
            public static final Language Slim = new Language("Slim", asSet(fromExtension("slim", "text/x-slim", "slim")));
            public static final Language Stylus = new Language("Stylus", asSet(fromExtension("styl", "text/x-styl", "stylus")));
            public static final Language Swift = new Language("Swift", asSet(fromExtension("swift", "text/x-swift", "swift")));
            public static final Language TOML = new Language("TOML", asSet(fromExtension("toml", "text/x-toml", "toml")));
            public static final Language Twig = new Language("Twig", asSet(fromExtension("twig", "text/x-twig", "twig")));
            /**
             * Each extension is passed its own pair of extra strings, so ts and tsx report
             * different values from the lookup methods.
             */
            public static final Language TypeScript = new Language("TypeScript", asSet(fromExtension("ts", "text/typescript", "javascript"), fromExtension("tsx", "text/typescript-jsx", "jsx")));
            public static final Language Velocity = new Language("Velocity", asSet(fromExtension("vm", "text/velocity", "velocity"), fromExtension("vtl", "text/velocity", "velocity")));
            public static final Language Verilog = new Language("Verilog", asSet(
                    fromExtension("sv", "text/x-systemverilog", "verilog"),
                    fromExtension("svh", "text/x-systemverilog", "verilog"),
                    fromExtension("v", "text/x-verilog", "verilog"),
                    fromExtension("veo", "text/x-verilog", "verilog"),
                    fromExtension("vh", "text/x-systemverilog", "verilog")));
            public static final Language VHDL = new Language("VHDL", asSet(
                    fromExtension("vhd", "text/x-vhdl", "vhdl"),
                    fromExtension("vhdl", "text/x-vhdl", "vhdl"),
                    fromExtension("vhf", "text/x-vhdl", "vhdl"),
                    fromExtension("vhi", "text/x-vhdl", "vhdl"),
                    fromExtension("vho", "text/x-vhdl", "vhdl"),
                    fromExtension("vhs", "text/x-vhdl", "vhdl"),
                    fromExtension("vht", "text/x-vhdl", "vhdl"),
                    fromExtension("vhw", "text/x-vhdl", "vhdl")));
            public static final Language Visual_Basic = new Language("Visual Basic", asSet(fromExtension("bas", "text/x-vb", "vb"), fromExtension("vb", "text/x-vb", "vb")));
            public static final Language Vue = new Language("Vue", asSet(fromExtension("vue", "text/x-vue", "vue")));
            public static final Language WebAssembly = new Language("WebAssembly", asSet(fromExtension("wast", "text/webassembly", "wast")));
            /**
             * Largest language: a long extension set plus a file-name set of config files matched
             * by exact name.
             */
            public static final Language XML = new Language("XML",
                    asSet(
                            fromExtension("adml", "text/xml", "xml"),
                            fromExtension("admx", "text/xml", "xml"),
                            fromExtension("ant", "text/xml", "xml"),
                            fromExtension("atom", "text/xml", "xml"),
                            fromExtension("axml", "text/xml", "xml"),
                            fromExtension("builds", "text/xml", "xml"),
                            fromExtension("ccproj", "text/xml", "xml"),
                            fromExtension("ccxml", "text/xml", "xml"),
                            fromExtension("clixml", "text/xml", "xml"),
                            fromExtension("cproject", "text/xml", "xml"),
                            fromExtension("cscfg", "text/xml", "xml"),
                            fromExtension("csdef", "text/xml", "xml"),
                            fromExtension("csl", "text/xml", "xml"),
                            fromExtension("csproj", "text/xml", "xml"),
                            fromExtension("ct", "text/xml", "xml"),
                            fromExtension("dbk", "text/xml", "xml"),
                            fromExtension("depproj", "text/xml", "xml"),
                            fromExtension("dita", "text/xml", "xml"),
                            fromExtension("ditamap", "text/xml", "xml"),
                            fromExtension("ditaval", "text/xml", "xml"),
                            fromExtension("dll.config", "text/xml", "xml"),
                            fromExtension("dotsettings", "text/xml", "xml"),
                            fromExtension("filters", "text/xml", "xml"),
                            fromExtension("form", "text/xml", "xml"),
                            fromExtension("fsproj", "text/xml", "xml"),
                            fromExtension("fxml", "text/xml", "xml"),
                            fromExtension("glade", "text/xml", "xml"),
                            fromExtension("gml", "text/xml", "xml"),
                            fromExtension("grxml", "text/xml", "xml"),
                            fromExtension("iml", "text/xml", "xml"),
                            fromExtension("ivy", "text/xml", "xml"),
                            fromExtension("jelly", "text/xml", "xml"),
                            fromExtension("jhm", "text/xml", "xml"),
                            fromExtension("jnlp", "text/xml", "xml"),
                            fromExtension("jsproj", "text/xml", "xml"),
                            fromExtension("kml", "text/xml", "xml"),
                            fromExtension("launch", "text/xml", "xml"),
                            fromExtension("mdpolicy", "text/xml", "xml"),
                            fromExtension("mjml", "text/xml", "xml"),
                            fromExtension("mod", "text/xml", "xml"),
                            fromExtension("mxml", "text/xml", "xml"),
                            fromExtension("natvis", "text/xml", "xml"),
                            fromExtension("ndproj", "text/xml", "xml"),
                            fromExtension("nproj", "text/xml", "xml"),
                            fromExtension("nuspec", "text/xml", "xml"),
                            fromExtension("odd", "text/xml", "xml"),
                            fromExtension("osm", "text/xml", "xml"),
                            fromExtension("pkgproj", "text/xml", "xml"),
                            fromExtension("plist", "text/xml", "xml"),
                            fromExtension("pluginspec", "text/xml", "xml"),
                            fromExtension("pom", "text/xml", "xml"),
                            fromExtension("proj", "text/xml", "xml"),
                            fromExtension("props", "text/xml", "xml"),
                            fromExtension("ps1xml", "text/xml", "xml"),
                            fromExtension("psc1", "text/xml", "xml"),
                            fromExtension("pt", "text/xml", "xml"),
                            fromExtension("rdf", "text/xml", "xml"),
                            fromExtension("resx", "text/xml", "xml"),
                            fromExtension("rng", "text/xml", "xml"),
                            fromExtension("rss", "text/xml", "xml"),
                            fromExtension("sch", "text/xml", "xml"),
                            fromExtension("scxml", "text/xml", "xml"),
                            fromExtension("sfproj", "text/xml", "xml"),
                            fromExtension("shproj", "text/xml", "xml"),
                            fromExtension("srdf", "text/xml", "xml"),
                            fromExtension("storyboard", "text/xml", "xml"),
                            fromExtension("stTheme", "text/xml", "xml"),
                            fromExtension("sublime-snippet", "text/xml", "xml"),
                            fromExtension("svg", "text/xml", "xml"),
                            fromExtension("targets", "text/xml", "xml"),
                            fromExtension("tasks", "text/xml", "xml"),
                            fromExtension("tld", "text/xml", "xml"),
                            fromExtension("tmCommand", "text/xml", "xml"),
                            fromExtension("tml", "text/xml", "xml"),
                            fromExtension("tmLanguage", "text/xml", "xml"),
                            fromExtension("tmPreferences", "text/xml", "xml"),
                            fromExtension("tmSnippet", "text/xml", "xml"),
                            fromExtension("tmTheme", "text/xml", "xml"),
                            fromExtension("ui", "text/xml", "xml"),
                            fromExtension("urdf", "text/xml", "xml"),
                            fromExtension("ux", "text/xml", "xml"),
                            fromExtension("vbproj", "text/xml", "xml"),
                            fromExtension("vcxproj", "text/xml", "xml"),
                            fromExtension("vsixmanifest", "text/xml", "xml"),
                            fromExtension("vssettings", "text/xml", "xml"),
                            fromExtension("vstemplate", "text/xml", "xml"),
                            fromExtension("vxml", "text/xml", "xml"),
                            fromExtension("wixproj", "text/xml", "xml"),
                            fromExtension("wsdl", "text/xml", "xml"),
                            fromExtension("wsf", "text/xml", "xml"),
                            fromExtension("wxi", "text/xml", "xml"),
                            fromExtension("wxl", "text/xml", "xml"),
                            fromExtension("wxs", "text/xml", "xml"),
                            fromExtension("x3d", "text/xml", "xml"),
                            fromExtension("xacro", "text/xml", "xml"),
                            fromExtension("xaml", "text/xml", "xml"),
                            fromExtension("xib", "text/xml", "xml"),
                            fromExtension("xlf", "text/xml", "xml"),
                            fromExtension("xliff", "text/xml", "xml"),
                            fromExtension("xmi", "text/xml", "xml"),
                            fromExtension("xml", "text/xml", "xml"),
                            fromExtension("xml.dist", "text/xml", "xml"),
                            fromExtension("xproj", "text/xml", "xml"),
                            fromExtension("xsd", "text/xml", "xml"),
                            fromExtension("xsl", "text/xml", "xml"),
                            fromExtension("xslt", "text/xml", "xml"),
                            fromExtension("xspec", "text/xml", "xml"),
                            fromExtension("xul", "text/xml", "xml"),
                            fromExtension("zcml", "text/xml", "xml")
                    ),
                    asSet(
                            fromFileName("App.config", "text/xml", "xml"),
                            fromFileName("NuGet.config", "text/xml", "xml"),
                            fromFileName("Settings.StyleCop", "text/xml", "xml"),
                            fromFileName("Web.Debug.config", "text/xml", "xml"),
                            fromFileName("Web.Release.config", "text/xml", "xml"),
                            fromFileName("Web.config", "text/xml", "xml"),
                            fromFileName("packages.config", "text/xml", "xml")
                    ));
            /**
             * Last Language constant; ALL_LANGUAGES and the maps that read it are declared below
             * it.
             */
            public static final Language YAML = new Language("YAML", asSet(
                    fromExtension("reek", "text/x-yaml", "yaml"),
                    fromExtension("rviz", "text/x-yaml", "yaml"),
                    fromExtension("yaml", "text/x-yaml", "yaml"),
                    fromExtension("yml", "text/x-yaml", "yaml")));

            /**
             * Holds ContentType instances that more than one language must share by reference. As
             * a nested enum it is a class of its own, initialized on first access to H, so the
             * Language fields above can use it even though it is declared later.
             */
            private enum MULTI_LANGUAGE_TYPES {

                /**
                 * The one shared header entry, read by the C, C++ and Objective C constants.
                 */
                H(fromExtension("h", "text/x-chdr", "clike"));

                /**
                 * Private, yet the Language initializers above read it directly, which Java allows
                 * inside one top-level class. It is assigned once, in the constructor.
                 */
                @NotNull
                private ContentType myContentType;

                /**
                 * Keeps the given instance so that every reader of H.myContentType gets the same
                 * object.
                 */
                MULTI_LANGUAGE_TYPES(@NotNull ContentType contentType) {
                    myContentType = contentType;
                }
            }

            /**
             * Assignment copies the reference, not the list, so this is the same object as
             * Language.ALL. Static fields are initialized in textual order, so this field is set
             * before the maps below read it.
             */
            public static final List<Language> ALL_LANGUAGES = Language.ALL;

            /**
             * Linear scan over every language on each call, keeping those whose extension map has
             * the given key. A key held by several languages, such as that of the shared H entry,
             * yields all of them; an unknown key yields an empty set, never null. Collectors.toSet
             * gives no defined order.
             */
            @NotNull
            public static Set<Language> getLanguagesByFileExtension(@NotNull String fileExtension) {
                return ALL_LANGUAGES.stream().filter(it -> it.getExtensions().containsKey(fileExtension)).collect(Collectors.toSet());
            }

            /**
             * Combined table of every language's extension and file-name entries, built in
             * ALL_LANGUAGES order. A key that two languages map to different ContentType objects
             * aborts class initialization, as described at the throw below.
             */
            public static final Map<String, ContentType> ALL_EXTENSIONS_AND_FILES = new HashMap<String, ContentType>() {{
                // Inside the double-brace block, this refers to the map being built, so the get
                // and put calls below act on the combined table.
                for (Language language : Languages.ALL_LANGUAGES) {
                    // Fresh per-language map: extensions are put first and files second, so if a
                    // file key equals an extension key, the file entry wins within one language.
                    Map<String, ContentType> extensionsAndFiles = new HashMap<>();
                    extensionsAndFiles.putAll(language.getExtensions());
                    extensionsAndFiles.putAll(language.getFiles());

                    // Each key is checked against what earlier languages already added before it
                    // is put.
                    for (String key : extensionsAndFiles.keySet()) {
                        ContentType contentType = extensionsAndFiles.get(key);
                        // Null means no earlier language claimed this key.
                        ContentType addedContentType = this.get(key);

                        // Compares references, not equals. The same object seen again, like the
                        // shared header entry reached from C and then C++, passes; a different
                        // object under an existing key fails.
                        if (addedContentType != null && addedContentType != contentType) {
                            // Thrown from a static initializer, this surfaces as
                            // ExceptionInInitializerError, and later uses of Languages, Text and
                            // FileExtensions fail with NoClassDefFoundError, because each of their
                            // initializers reads this map.
                            throw new RuntimeException("An attempt to override \n" + addedContentType + " with a content type: \n" + contentType);
                        } else {
                            // Reached for new keys and for identical re-puts; a re-put leaves the
                            // entry unchanged.
                            this.put(key, contentType);
                        }
                    }
                }
                // Reached only when the checked loop found no conflict. It puts every language's
                // extensions and then its files in list order; putAll overwrites, so for any key
                // the value comes from the last language in ALL_LANGUAGES that lists it.
                ALL_LANGUAGES.forEach(it -> {
                    putAll(it.getExtensions());
                    putAll(it.getFiles());
                });
            }};
        }

        /**
         * Only extension maps of languages whose getType is PROSE are copied; file-name entries
         * are never added, so isProseFile is false for keys that come only from getFiles.
         */
        public static final Map<String, ContentType> PROSE_EXTENSIONS = new HashMap<String, ContentType>() {{
            // Reference comparison is enough here because Language.TYPE is compared as a single
            // constant value.
            Languages.ALL_LANGUAGES.stream().filter((it) -> it.getType() == Language.TYPE.PROSE).forEach((it) -> putAll(it.getExtensions()));
        }};

        /**
         * Copies the entries into a new HashMap, so this map and
         * Languages.ALL_EXTENSIONS_AND_FILES are separate map objects that share their ContentType
         * values.
         */
        public static final Map<String, ContentType> ALL_EXTENSIONS_AND_FILES = new HashMap<String, ContentType>() {{
            putAll(Languages.ALL_EXTENSIONS_AND_FILES);
        }};
    }

    /**
     * Single table behind the lookup methods. Binary entries go in first and text entries second,
     * so on a shared key putAll keeps the text ContentType. Building it initializes Binary and
     * Text, and through Text also Languages.
     */
    public static final Map<String, ContentType> ALL = new HashMap<String, ContentType>() {{
        putAll(Binary.ALL);
        putAll(Text.ALL_EXTENSIONS_AND_FILES);
    }};

    /**
     * Returns the mode of the ContentType stored under fileType, or an empty string when none is
     * stored. A null argument also gives an empty string unless some entry has a null key, because
     * HashMap.get accepts null.
     */
    @NotNull
    public static String getModeByFileType(String fileType) {
        ContentType contentType = ALL.get(fileType);
        return contentType != null ? contentType.getMode() : "";
    }

    /**
     * Same lookup as getModeByFileType, but reads the MIME type; an unknown key gives an empty
     * string, not null.
     */
    @NotNull
    public static String getMimeTypeByFileType(String fileType) {
        ContentType contentType = ALL.get(fileType);
        return contentType != null ? contentType.getMimeType() : "";
    }

    /**
     * True only for keys in PROSE_EXTENSIONS. Binary keys and keys found only in non-prose
     * languages give false.
     */
    public static boolean isProseFile(String fileType) {
        return Text.PROSE_EXTENSIONS.containsKey(fileType);
    }

    /**
     * Treats input first as a mode name: if ALL_MODES contains it, it comes back unchanged.
     * Otherwise it is looked up as a file type, and an unknown string ends as an empty string.
     */
    @NotNull
    public static String tryFindMode(@NotNull String input) {
        // Checked first, so a string that is both a mode name and a key in ALL returns itself, not
        // the mode stored under that key.
        if (ALL_MODES.contains(input)) {
            return input;
        } else {
            return getModeByFileType(input);
        }
    }

}
