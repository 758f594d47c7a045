package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodeRunner;

import hcss.Sample;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the custom code through CustomCodeRunner, the InstallAnywhere stand-in, as a user would.
 */
final class Wizard {

    final CustomCodeRunner runner = new CustomCodeRunner();

    Wizard(String... variables) {
        for (String variable : variables) {
            // Splits at the first '=', so a value may itself contain '='; an entry without '='
            // throws.
            runner.setVariable(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
        }
    }

    /**
     * The variables of an install into dir/hipe, with the cache in dir/cache and dir as the
     * user's home; more may add or replace some.
     */
    static String[] installing(File dir, String... more) {
        List<String> variables = new ArrayList<>(List.of("USER_INSTALL_DIR=" + dir + "/hipe", "USER_HOME=" + dir,
                "TRACK_NR=10.0", "BUILD_NR=100", "HIPE_VERSION=10.0.100", "USER_RELEASE_BUILD_NR_NO_SPACE=10.0.100",
                "CHOSEN_INSTALL_FEATURE_LIST=HIFI,SPIRE", "ia_installer.cacheDir=" + dir + "/cache",
                "java.vm.memory.max=1024", "installSource=true"));
        // Added after the defaults, so an entry here replaces the earlier one when the constructor
        // sets them in order.
        variables.addAll(List.of(more));
        return variables.toArray(new String[0]);
    }

    /**
     * Starts the steps, then waits until a panel is shown or all steps are done.
     */
    Wizard start(Class<?>... steps) throws Exception {
        List<String> names = new ArrayList<>();
        for (Class<?> step : steps) {
            names.add(step.getName());
        }
        runner.install(names);
        return await();
    }

    Wizard await() throws Exception {
        // Actions have no panel, so keep waiting while one is the step; a panel or a null step
        // ends the wait.
        do {
            // Sleeps first so the runner can move on from the step that was current.
            Thread.sleep(50);
            flush();
        } while (runner.getStep() instanceof CustomCodeAction);
        return this;
    }

    Wizard next() throws Exception {
        edt(runner.next::doClick);
        return await();
    }

    String variable(String name) {
        // Read through substitution, so the result is the resolved text the installer would use.
        return runner.substitute("$" + name + "$");
    }

    boolean nextEnabled() throws Exception {
        flush();
        return runner.next.isEnabled();
    }

    /**
     * The index-th component of the type in the panel shown.
     */
    <T> T find(Class<T> type, int index) {
        // Counts the components of the type in the order Sample.components lists them; an index
        // past the end throws.
        return type.cast(Sample.components((Container) runner.getStep(), type).get(index));
    }

    void click(AbstractButton button) throws Exception {
        edt(button::doClick);
        flush();
    }

    /**
     * Sets the text as typed, then tells the panel's key listeners of the last key.
     */
    void type(JTextComponent field, String text) throws Exception {
        edt(() -> field.setText(text));
        keyTyped(field, text);
    }

    void keyTyped(JComponent field, String text) throws Exception {
        edt(() -> {
            // An empty text sends a backspace, as when a field has been cleared.
            char last = text.isEmpty() ? '\b' : text.charAt(text.length() - 1);
            KeyEvent key = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, last);
            for (KeyListener listener : field.getKeyListeners()) {
                // Only listeners from alvolio classes get the key; Swing's own listeners are
                // skipped.
                if (listener.getClass().getName().startsWith("alvolio.")) {
                    listener.keyTyped(key);
                }
            }
        });
        flush();
    }

    static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Lets the event thread run what the listeners have queued.
     */
    static void flush() throws Exception {
        // Two rounds, because work run in the first round may queue more work for the second.
        edt(() -> { });
        edt(() -> { });
    }
}
