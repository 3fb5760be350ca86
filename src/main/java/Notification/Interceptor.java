package Notification;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for System.out or System.err: everything printed still reaches the original stream
 * and is also reported to each added notifier.
 */
public class Interceptor extends PrintStream {

    private final List<Notifier> notifiers = new CopyOnWriteArrayList<Notifier>();

    public Interceptor(PrintStream original) {
        super(original, true);
    }

    public void attachOut() {
        System.setOut(this);
    }

    public void attachErr() {
        System.setErr(this);
    }

    public void addNotifier(Notifier note) {
        notifiers.add(note);
    }

    public void removeNotifier(Notifier note) {
        notifiers.remove(note);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        String text = new String(buf, off, len).trim();
        if (!text.isEmpty()) {
            for (Notifier note : notifiers) {
                note.report(text);
            }
        }
    }
}
