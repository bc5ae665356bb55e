import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each test method in a JVM of its own, inside MicroEmulator on a 240x320 screen, with the
 * BehindTheCheck MIDlet current. The game classes are loaded by MicroEmulator's class loader,
 * as on a device, so a test method uses them directly.
 */
public final class InGame extends BlockJUnit4ClassRunner {
   public InGame(Class<?> testClass) throws InitializationError {
      super(testClass);
   }

   @Override
   protected Statement methodInvoker(final FrameworkMethod method, Object test) {
      return new Statement() {
         @Override
         public void evaluate() throws Throwable {
            // The child runs on the same Java as this JVM.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            File output = File.createTempFile("ingame", ".log");
            // A fresh JVM per test method, since the game keeps its state in statics; the child
            // gets this class path and the test's class and method names.
            Process child = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                  InGame.class.getName(), method.getDeclaringClass().getName(), method.getName()).redirectErrorStream(true)
                  .redirectOutput(output).start();
            // Up to 480 s; the forced end after it also stops a child that timed out, and waitFor
            // lets exitValue be read.
            boolean ended = child.waitFor(480, TimeUnit.SECONDS);
            child.destroyForcibly().waitFor();
            String log = new String(Files.readAllBytes(output.toPath()), "UTF-8");
            output.delete();
            if (!ended || child.exitValue() != 0) {
               // Only the last 6000 characters of the child's output go into the failure.
               throw new AssertionError((ended ? "" : "timed out\n") + log.substring(Math.max(0, log.length() - 6000)));
            }
         }
      };
   }

   /** The child JVM: starts the emulator, then runs one test method inside it. */
   public static void main(String[] args) throws Throwable {
      StringBuilder dirs = new StringBuilder();
      // Only class directories go to the app class path, so the game and test classes come from
      // MicroEmulator's loader and the jars from the JVM's.
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
         if (new File(entry).isDirectory()) {
            dirs.append(dirs.length() > 0 ? File.pathSeparator : "").append(entry);
         }
      }
      // BehindTheCheck's startApp does nothing, so the emulator stops short of the start-up check.
      Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", dirs.toString(), "BehindTheCheck"});
      MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // The JDK's own reflection classes must come from the JDK, not from the MIDlet's loader.
      for (String name : new String[] {"SerializationConstructorAccessorImpl", "ConstructorAccessorImpl", "ConstructorAccessor",
            "MagicAccessorImpl", "MethodAccessorImpl", "MethodAccessor"}) {
         loader.disableClassPreporcessing("jdk.internal.reflect." + name);
      }
      // Loaded through the MIDlet's loader, the test sees the same GameCanvas statics as the
      // running game.
      Class<?> test = loader.loadClass(args[0]);
      try {
         test.getMethod(args[1]).invoke(test.getDeclaredConstructor().newInstance());
      } catch (InvocationTargetException e) {
         // The exit code is what the parent reads as pass or fail; exit ends the JVM whatever
         // emulator threads still run.
         e.getCause().printStackTrace();
         System.exit(1);
      }
      System.exit(0);
   }
}
