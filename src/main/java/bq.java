import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.FileConnectionManager;

/**
 * The FileConnectionManager on JSR 75, loaded by name. A name that is not a "file://" URL is kept
 * in the folder "cache/" of the first root.
 */
public final class bq implements FileConnectionManager {

	private String base;

	private synchronized String url(String path) {
		if (path.startsWith("file://")) return path;
		if (base == null) {
			// With no roots, nextElement throws out of url; every caller calls url inside its own
			// try, so it returns its failure result instead.
			Enumeration roots = FileSystemRegistry.listRoots();
			// base is set before the folder is made, and a failed mkdir is swallowed, so creation
			// is not tried again on later calls.
			base = "file:///" + roots.nextElement() + "cache/";
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(base);
				if (!fc.exists()) fc.mkdir();
			} catch (Exception e) {
			} finally {
				close(fc);
			}
		}
		return base + path;
	}

	private static void close(FileConnection fc) {
		try {
			if (fc != null) fc.close();
		} catch (Exception e) {
		}
	}

	public boolean exists(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url(path), Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	public byte[] read(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url(path), Connector.READ);
			// A missing file and a directory both give null, the same as an I/O error.
			if (!fc.exists() || fc.isDirectory()) return null;
			InputStream in = fc.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until read returns 0 or -1.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			close(fc);
		}
	}

	public boolean write(String path, byte[] data) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url(path), Connector.READ_WRITE);
			// An existing file is truncated first, so shorter new data leaves no tail of the old
			// content.
			if (fc.exists()) fc.truncate(0);
			else fc.create();
			OutputStream out = fc.openOutputStream();
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	public void delete(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url(path), Connector.READ_WRITE);
			if (fc.exists()) fc.delete();
		} catch (Exception e) {
		} finally {
			close(fc);
		}
	}

	/**
	 * A null or empty dir lists the roots. On an error it returns whatever names were gathered so
	 * far, which may be none, and never null.
	 */
	public String[] list(String dir) {
		Vector v = new Vector();
		FileConnection fc = null;
		try {
			Enumeration e;
			if (dir == null || dir.length() == 0) {
				e = FileSystemRegistry.listRoots();
			} else {
				fc = (FileConnection) Connector.open(url(dir), Connector.READ);
				e = fc.list();
			}
			while (e.hasMoreElements()) v.addElement(e.nextElement());
		} catch (Exception e) {
		} finally {
			close(fc);
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}
}
