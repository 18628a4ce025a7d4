package im.common.testing;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Safe;
import im.common.Unique;
import im.common.io.Filename;
import im.common.time.Clock;

import org.junit.Test;

/**
 * Wrapper around a temporary directory
 */
public class TemporaryDirectory implements Disposable {
	/**
	 * Delete the given location and return a directory at that location
	 */
	public static TemporaryDirectory use(String location) {
		Filename directory = Filename.from(location);
		directory.deleteIfExists();
		return new TemporaryDirectory(directory.ensureDirectory(), false);
	}

	/**
	 * Create a temporary directory that is automatically cleaned up on close
	 */
	public static TemporaryDirectory create() {
		return new TemporaryDirectory(createUniqueDirectory(), true);
	}

	private static Filename createUniqueDirectory() {
		// the time alone is not unique: two directories can be made in the same millisecond
		String name = Habitat.applicationName() + "_" + Clock.now().toStringSortable() + "_" + Unique.id();
		Filename directory = Habitat.temp().slash(name);
		if(!directory.mkdir()) {
			throw ProgramError.withMessage("Failed to create directory " + directory);
		}
		return directory;
	}

	public static class Tests extends TestBase {
		@Test
		public void testCleaningUp() {
			TemporaryDirectory temp = TemporaryDirectory.create();
			Filename path = temp.path();
			System.out.println("Path is " + path);
			assertTrue("check the path exists", path.isDirectory());
			temp.write("blah", "This is a test");

			temp.close();
			assertFalse("check the path is gone", path.isDirectory());
		}
	}

	public static TemporaryDirectory createButKeepAround() {
		return new TemporaryDirectory(createUniqueDirectory(), false);
	}

	/**
	 * Create a temporary directory together with some files, given as
	 * file name and file contents pairs, relative to the returned folder
	 */
	public static TemporaryDirectory createWith(String... files) {
		int length = files.length;
		if(length % 2 == 1) {
			throw ProgramError.withMessage("expecting file name, file value pairs %s ", Safe.string(files));
		}

		int number = length / 2;
		TemporaryDirectory dir = create();

		for(int i = 0; i < number; ++i) {
			dir.write(Ensure.notNull(files[i * 2]), Ensure.notNull(files[i * 2 + 1]));
		}

		return dir;
	}

	private boolean _closed;
	private final boolean _eraseWhenDone;
	private final Filename _path;

	public TemporaryDirectory(Filename path, boolean eraseWhenDone) {
		_path = path;
		_eraseWhenDone = eraseWhenDone;
	}

	/**
	 * Remove the temporary directory and its files
	 */
	@Override
	public void close() {
		if(!_eraseWhenDone) {
			return;
		}

		synchronized(_path) {
			if(_closed) {
				return;
			}
			_closed = true;
		}

		_path.deleteDirectory();
	}

	public Filename path() {
		return _path;
	}

	/**
	 * Create a path in the temporary directory
	 */
	public Filename slash(String file) {
		return _path.slash(file);
	}

	@Override
	public String toString() {
		return _path.toString();
	}

	/**
	 * Write the given contents out to a file with the given name within the
	 * directory and return its path
	 */
	public Filename write(String filename, String textToWrite) {
		Filename file = _path.slash(filename);
		file.write(textToWrite);
		return file;
	}
}
