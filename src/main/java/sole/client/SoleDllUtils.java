/*
 * Command-line editor for a configuration file whose first line is a classpath and whose remaining
 * lines are properties. The constructor reads the whole file into memory, one command edits it,
 * and write rewrites the file from scratch.
 */
package sole.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoleDllUtils {

  /**
   * The arguments are the file path, a command and its operands. change needs four arguments,
   * while remove and classpath need three; any other combination throws IllegalArgumentException
   * before anything is written.
   */
  public static void main(final String[] args) throws IOException {
    if (args.length < 3) {
      throw new IllegalArgumentException();
    }
    final SoleDllUtils utils = new SoleDllUtils(args[0]);
    if (args.length == 4 && "change".equalsIgnoreCase(args[1])) {
      utils.change(args[2], args[3]);
    } else if (args.length == 3 && "remove".equalsIgnoreCase(args[1])) {
      utils.remove(args[2]);
    } else if (args.length == 3 && "classpath".equalsIgnoreCase(args[1])) {
      utils.dllClasspath(args[2]);
    } else {
      throw new IllegalArgumentException();
    }
    utils.write();
  }

  private String dllConfig;
  // prima riga del file di configurazione
  private String dllClasspath;

  private void dllClasspath(final String newClasspath) {
    dllClasspath = newClasspath;
  }

  private void write() throws IOException {
    final BufferedWriter writer = new BufferedWriter(new FileWriter(dllConfig));
    // The classpath line is written first, then a line break before each property, so the
    // rewritten file has no trailing newline.
    writer.write(dllClasspath);
    for (int i = 0; i < iniProperties.size(); i++) {
      writer.newLine();
      writer.write(iniProperties.get(i));
    }
    writer.close();
  }

  // righe successive alla prima
  private List<String> iniProperties;

  public SoleDllUtils(final String dllConfig) throws IOException {
    iniProperties = new ArrayList<>();
    this.dllConfig = dllConfig;
    final BufferedReader reader = new BufferedReader(new FileReader(dllConfig));
    String line = reader.readLine();
    // An empty file leaves dllClasspath null and the property list empty.
    if (line != null) {
      dllClasspath = line;
    }
    line = reader.readLine();
    while (line != null) {
      iniProperties.add(line);
      line = reader.readLine();
    }
    reader.close();
  }

  /**
   * Replaces the whole line, not just its value, for every line that starts with prefix. For
   * example, prefix "port=" with value "port=9" turns "port=8" into "port=9".
   */
  public void change(final String prefix, final String newValue) {
    for (int i = iniProperties.size() - 1; i >= 0; i--) {
      final String prop = iniProperties.get(i);
      if (prop.startsWith(prefix)) {
        iniProperties.set(i, newValue);
      }
    }
  }

  /**
   * Removing through the iterator deletes every matching line without skipping the element that
   * follows a removed one.
   */
  public void remove(final String prefix) {
    Iterator<String> it = iniProperties.iterator();
    while (it.hasNext()) {
      String prop = it.next();
      if (prop.startsWith(prefix)) {
        it.remove();
      }
    }
  }
}
