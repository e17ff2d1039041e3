// Stand-in server: the data file (stubs/data.txt), one record a line, fields split on whitespace.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Data {

	private final Path file;
	private final List<String> lines;

	public Data(Path file) throws IOException {
		this.file = file;
		this.lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
	}

	public synchronized List<String[]> rows(String kind) {
		return rows(kind, 0);
	}

	/** The records of one kind, split into at most n fields (0: no limit); the kind is field 0. */
	public synchronized List<String[]> rows(String kind, int n) {
		List<String[]> out = new ArrayList<>();
		for (String line : lines) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			String[] f = t.split("\\s+", n);
			if (f[0].equals(kind))
				out.add(f);
		}
		return out;
	}

	public synchronized void add(String... fields) {
		lines.add(String.join(" ", fields));
		save();
	}

	public synchronized void remove(String[] row) {
		for (int i = 0; i < lines.size(); i++) {
			if (Arrays.equals(lines.get(i).trim().split("\\s+", row.length), row)) {
				lines.remove(i);
				save();
				return;
			}
		}
	}

	private void save() {
		try {
			Files.write(file, lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("data: " + e);
		}
	}
}
