package oracle.agent.instrument.monitor;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * BaseTransformer class transforms the classes matching the configured
 * patterns and instruments their methods.
 * Instrumentation involves inserting a flow recorder call
 * before and after each method body.
 */
public abstract class BaseTransformer implements ClassFileTransformer {
    
    /** Logger */ 
    private static final Logger logger = 
        Logger.getLogger(BaseTransformer.class.getName());
    /** Class names that should be instrumented.*/
    protected Pattern includePattern;
    /** Class names that should not be instrumented.*/
    protected Pattern excludePattern;
    /**
     * Stores classLoaders that have been added to ClassPool's classpath; held weakly, as the pool's
     * LoaderClassPath holds them, so an undeployed application's loader can still be unloaded.
     */
    private Set<ClassLoader> clsLoaders =
        Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>());
    
    /**
     * Fully qualified name of the recorder class; it is spliced into generated source, so it must
     * name a class with static enter(String,String) and exit(String,String) methods visible to the
     * instrumented class.
     */
    protected String flowRecorderClass;
    /**
     * Fully qualified name of the MBean class; the generated code reads its static objectName
     * field and calls its no-argument constructor.
     */
    protected String mbeanImplClass;
    
    /** Class whose lifecycle methods register and unregister the Mbean */
    private static final String mbeanRegisterClass =  
           "oracle.iam.platform.config.lifecycle.trans.WebApplicationLifeCycleCallBack";
    
    /** method name to register Mbean */
    private static final String mbeanRegisterMethod =  "contextInitialized";
    
    /** method name to unregister Mbean */
    private static final String mbeanUnRegisterMethod =  "contextDestroyed";
    
    /**
     * JVM internal form of the register class name, since transform receives names with '/'
     * separators rather than '.'.
     */
    private static final String mbeanRegisterClassName = 
        mbeanRegisterClass.replace('.', '/');
    
    
    /**
     * Returns the original buffer unchanged for classes outside the patterns; the register class
     * is always instrumented, even if a pattern excludes it.
     */
    public byte[] transform(ClassLoader loader, String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws
        IllegalClassFormatException {
        // matches() requires the whole internal name to match, so patterns must cover the full
        // slash-separated name.
        Matcher mIn = includePattern.matcher(className);
        Matcher mEx = excludePattern.matcher(className);
        
        // RegisterClass will always be instrumented for registering MBean.
        if (className.equals(mbeanRegisterClassName) ||
            (mIn.matches() && !mEx.matches()))
          return doClass(loader, className, classBeingRedefined,
                         classfileBuffer);
        else
          return classfileBuffer;
    }
    
    private byte[] doClass(ClassLoader loader, String className,
            Class<?> classBeingRedefined, byte[] classfileBuffer) {
        
        // The default pool is shared across all loaders, so each new loader's classpath is added
        // once to let Javassist resolve types referenced by that loader's classes; threads that
        // load classes at the same time share the set.
        ClassPool pool = ClassPool.getDefault();
        synchronized (clsLoaders) {
          // add returns false for a loader already in the set.
          if (clsLoaders.add(loader)) {
            pool.insertClassPath(new LoaderClassPath(loader));
          }
        }
        
        CtClass cc = null;
        try {
            // The class is built from the supplied bytes, not looked up in the pool, so the
            // version being loaded is the one transformed.
            cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
            
            if (shouldInterceptClass(cc)) {
              for (CtBehavior behavior : cc.getDeclaredBehaviors()) {
                if (shouldInterceptMethod(behavior, behavior.getModifiers())) {
                  doMethod(loader, behavior, cc.getName());
                }
              }
              // Bytecode is regenerated only for classes that passed shouldInterceptClass; others
              // return the original buffer.
              classfileBuffer = cc.toBytecode();
            }
        } catch (Exception e) {
                // On any failure the original or last assigned buffer is returned, so a class that
                // cannot be instrumented still loads unmodified.
                logger.log(Level.SEVERE,"Could not instrument  " +
                className + ",  exception : " + e.getMessage());
        }finally{
            if(cc != null){
                // Detaching removes the class from the shared pool so later loads or redefinitions
                // of the same name do not collide with a frozen entry.
                cc.detach();
            }
        }
        return classfileBuffer;
    }
    /**
     * Determines whether a class should be instrumented.
     * <p>
     * Classes that are interfaces are not instrumented.
     * @param cc <code>CtClass</code> object
     * @return <code>bool</code> value to indicate whether the class should be
     * instrumented
     */
    protected boolean shouldInterceptClass(CtClass cc) {
      // Interfaces are skipped since they carry no method bodies to wrap.
      return !cc.isInterface();
    }
    
    /**
     * Determines whether a behavior should be instrumented.
     * <p>
     * Behaviors that are empty, abstract or native are not instrumented.
     * Initializers and names containing '$' are skipped.
     * @param behavior <code>CtBehavior</code> object
     * @param modifiers integer
     * @return <code>bool</code> value to indicate whether a behavior should be
     * instrumented
     */
    protected boolean shouldInterceptMethod(CtBehavior behavior,
                                                       int modifiers) {
      // Constructors and static initializers are excluded, as are synthetic or inner members whose
      // names contain '$'.
      return !(behavior.isEmpty() ||
        Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers))
        && !behavior.getName().equals("<clinit>") // skip <clinit> methods
        && !behavior.getMethodInfo().getName().equals("<init>") // skip <init> methods
        && !behavior.getName().contains("$");// skip $ methods
    }
    
    /**
     * Instrument the method of the class.
     * <p>
     * This inserts a call to the flow recorder's <code>enter()/exit()</code>
     * at the start of the method and the end of method.
     * @param loader class loader of the class
     * @param behavior <code>CtBehavior</code> object
     * @param className name of the declaring class
     */
    private void doMethod(ClassLoader loader, CtBehavior behavior, String className) throws
            NotFoundException, CannotCompileException {

        // insert a code to register mbean
        if (mbeanRegisterMethod.equals(behavior.getName()) &&
            mbeanRegisterClass.equals(className)) {
            // For the register class only the MBean registration is inserted and method tracing is
            // skipped; asFinally=true runs it also when the method throws.
            behavior.insertAfter(callInsertMbean(),true);
            return;
        }
        // insert a code to unregister mbean
        if (mbeanUnRegisterMethod.equals(behavior.getName()) &&
            mbeanRegisterClass.equals(className)) {
            behavior.insertAfter(callDestroyMbean(),true);
            return;
        }

        // Both inserted snippets catch Throwable, so a failing recorder never changes the behavior
        // of the traced method.
        try {
            // entry
            behavior.insertBefore("try{"+flowRecorderClass + ".enter(\""+className+"\"," +
                           "\""+behavior.getName()+"\");}"+
                           "catch(Throwable e){java.util.logging.Logger.getLogger(\"oracle.agent.instrument.monitor\").log(java.util.logging.Level.SEVERE,\"\", e);}");
            // exit
            behavior.insertAfter("try{" + flowRecorderClass + ".exit(\""+ className+"\"," +
                           "\"" + behavior.getName()+"\");}"+
                           "catch(Throwable e){java.util.logging.Logger.getLogger(\"oracle.agent.instrument.monitor\").log(java.util.logging.Level.SEVERE,\"\", e);}", true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Could not instrument method " +
                className + "." + behavior.getName() + ",  exception : " + e.getMessage());
        }
    }


    
        /**
         * Method generates callInsertMbean String 
         * Registers Mbean to JVM
         *
         * @return String
         */
        private String callInsertMbean()
        {
         // Registration is skipped when the name is already registered, so repeated initialization
         // does not throw InstanceAlreadyExistsException.
         StringBuilder sb = new StringBuilder();
         sb.append("try {");
         sb.append("oracle.as.jmx.framework.PortableMBeanFactory _mbf = new oracle.as.jmx.framework.PortableMBeanFactory();");
         sb.append("javax.management.MBeanServer _mbs = _mbf.getMBeanServer();");
         sb.append("javax.management.ObjectName _objName = _mbf.translateObjectNameToGlobalNameSpace(" + mbeanImplClass +
          ".objectName);");
         sb.append("if (!_mbs.isRegistered(_objName))");
         sb.append("_mbs.registerMBean(new " + mbeanImplClass +"(), _objName);");
         
         sb.append("} catch (java.lang.Throwable e) { java.util.logging.Logger.getLogger(\"oracle.agent.instrument.monitor\").log(java.util.logging.Level.SEVERE,\"\", e);");
         sb.append("}");    
         return sb.toString();
        }

            /**
             * Method generated callDestroyMbean String
             * Unregisters the Mbean from the JVM
             *
             *
             * @return String
             */
        private String callDestroyMbean() {
        // Unregistration is guarded by isRegistered so a destroy without a prior register does not
        // throw.
        StringBuilder sb = new StringBuilder();
        sb.append("try {");
         sb.append("oracle.as.jmx.framework.PortableMBeanFactory _mbf = new oracle.as.jmx.framework.PortableMBeanFactory();");
         sb.append("javax.management.MBeanServer _mbs = _mbf.getMBeanServer();");
         sb.append("javax.management.ObjectName _objName = _mbf.translateObjectNameToGlobalNameSpace(" + mbeanImplClass +
          ".objectName);");
         sb.append("if (_mbs.isRegistered(_objName))");
         sb.append("_mbs.unregisterMBean(_objName);");
         sb.append("} catch (java.lang.Throwable e) { java.util.logging.Logger.getLogger(\"oracle.agent.instrument.monitor\").log(java.util.logging.Level.SEVERE,\"\", e);");
         sb.append("}");
         return sb.toString();
    }
}
