/*
 * Wraps a path string and gives it file operations through java.io.File and Apache Commons IO.
 * Each call builds a fresh File from the stored string, so the object holds no file state and
 * always reflects the disk as it is now. Navigation methods such as slash, directory and
 * toAbsolute return new Filename objects, and every IOException is rethrown as a ProgramError.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.collections.LinqList;
import im.common.functions.Functions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * The path of a file or directory.
 */
public class Filename {
    public static final Functions.Func1<Filename, String> fileToNameWithoutExtensionFunc = new Functions.Func1<Filename, String>() {
        @Override
        public String apply(@Nullable Filename file) {
            String name = Ensure.notNull(file).asFile().getName();
            int lastDot = name.lastIndexOf('.');
            // Cuts at the last dot only: "build.log" gives "build", "a.tar.gz" gives "a.tar", and
            // "Makefile" stays as it is.
            return lastDot == -1 ? name : Ensure.notNull(name.substring(0, lastDot));
        }
    };

    public static Filename from(String path) {
        return new Filename(path);
    }

    /**
     * Fails for a missing path and also for a path that is a file.
     */
    public static Filename fromExistingDirectory(String path) {
        Filename directory = from(path);
        if (!directory.isDirectory()) {
            throw ProgramError.withMessage("The directory %s doesn't exist", path);
        }
        return directory;
    }

    /**
     * Kept exactly as given, relative or absolute; only fullPath, directory and toAbsolute resolve
     * it against the working directory.
     */
    private final String _path;

    private Filename(String path) {
        _path = path;
    }

    public void append(String text) {
        try {
            // The final true appends instead of overwriting, creating the file when it is missing.
            FileUtils.writeStringToFile(asFile(), text, StandardCharsets.UTF_8, true);
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    public File asFile() {
        return new File(_path);
    }

    public String asUrlString() {
        return "file://" + fullPath().replace(File.separatorChar, '/');
    }

    /**
     * Delete this directory with everything in it.
     */
    public void deleteDirectory() {
        try {
            FileUtils.deleteDirectory(asFile());
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    /**
     * Delete this file, or this directory with everything in it, where it exists.
     */
    public void deleteIfExists() {
        // Only a directory needs the recursive delete; for a file or a missing path, File.delete
        // just returns false when there is nothing to remove.
        if (isDirectory()) {
            deleteDirectory();
        } else {
            asFile().delete();
        }
    }

    /**
     * The directory holding this file.
     */
    public Filename directory() {
        // Uses the absolute path, so a bare relative name such as "a.txt" gets the working
        // directory as its parent.
        return from(Ensure.notNull(asFile().getAbsoluteFile().getParent()));
    }

    public Filename ensureDirectory() {
        File directory = asFile();
        // mkdirs also creates missing parents; an existing directory is accepted as it is.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw ProgramError.withMessage("Failed to create directory " + _path);
        }
        // Returns itself so the call can be chained.
        return this;
    }

    public boolean exists() {
        return asFile().exists();
    }

    /**
     * The files in this directory whose names end with .extension
     */
    public LinqList<Filename> filesWithExtension(String extension) {
        List<Filename> result = new ArrayList<>();
        // listFiles gives null when this is not a directory or cannot be read, which yields an
        // empty list; the order of files is whatever the file system gives.
        File[] files = asFile().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files count, and the extension is given without its dot, so "log"
                // matches "run.log" but not a directory named "x.log".
                if (file.isFile() && file.getName().endsWith("." + extension)) {
                    result.add(from(file.getPath()));
                }
            }
        }
        return LinqList.wrapping(result);
    }

    public String fullPath() {
        return Ensure.notNull(asFile().getAbsolutePath());
    }

    public boolean isDirectory() {
        return asFile().isDirectory();
    }

    public boolean isFile() {
        return asFile().isFile();
    }

    public long length() {
        return asFile().length();
    }

    public boolean makeExecutable() {
        return asFile().setExecutable(true);
    }

    public boolean mkdir() {
        return asFile().mkdir();
    }

    public FileInput openForInput() {
        return new FileInput(this);
    }

    /**
     * A stream that writes this file from the start, flushing each line.
     */
    public PrintStream output() {
        try {
            // Opens with truncation, so the file is written from the start; the true flag turns on
            // auto-flush.
            return new PrintStream(new FileOutputStream(asFile()), true, "UTF-8");
        } catch (FileNotFoundException | java.io.UnsupportedEncodingException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    public String read() {
        try {
            return Ensure.notNull(FileUtils.readFileToString(asFile(), StandardCharsets.UTF_8));
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    public Filename slash(String child) {
        // Joins with the platform separator, so slash("b.txt") on "dir" gives "dir/b.txt" on Unix.
        return from(new File(_path, child).getPath());
    }

    public Filename toAbsolute() {
        // normalize removes . and .. steps, so "a/../b" becomes the absolute path of "b".
        return from(Ensure.notNull(asFile().toPath().toAbsolutePath().normalize().toString()));
    }

    @Override
    public String toString() {
        return _path;
    }

    public String value() {
        return _path;
    }

    public void write(String text) {
        try {
            // Overwrites the whole file as UTF-8; Commons IO creates missing parent directories.
            FileUtils.writeStringToFile(asFile(), text, StandardCharsets.UTF_8);
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }
}
