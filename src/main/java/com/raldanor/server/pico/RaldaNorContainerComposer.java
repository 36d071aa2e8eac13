/*
 * Builds the server's PicoContainer when it is composed for a servlet context; for any other scope
 * it only logs. It points Utils at the container, installs ServerUtils for the context path and
 * sets up logging. It then registers the base services, the edition-specific RaldaNor class with
 * its matching service definition store, the spooler repository, the post-processor and the
 * licensing components, and finally requests the RaldaNorContext instance. The edition comes from
 * the licence: enterprise tries the enterprise class and falls back to professional through
 * VERSIONS, and STORES maps whichever class loaded to its store. Several steps read components
 * back from the container, so the order of calls inside composeContainer matters.
 */
package com.raldanor.server.pico;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.AuthorizationManagerImpl;
import com.raldanor.agent.AgentCreator;
import com.raldanor.agent.DefaultAgentCreator;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.ExecutionContextCacheManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.environment.EC2Detector;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.environment.FileBasedEC2Detector;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.DefaultRaldaNorVersion;
import com.raldanor.common.license.RaldaNorVersion;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.messagebus.DefaultMessageBus;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.service.DefaultServiceParserFactory;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.strategy.scriptlet.Performance;
import com.raldanor.common.utils.DefaultSystemProperties;
import com.raldanor.common.utils.EFSystemProperties;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DefaultDocumentCache;
import com.raldanor.common.utils.xml.DefaultStylesheetCacheFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.common.utils.xml.JAXPTransformer;
import com.raldanor.common.utils.xml.StylesheetCacheFactory;
import com.raldanor.metrics.JvmMetricsCollector;
import com.raldanor.metrics.LicenseMetricsCollector;
import com.raldanor.metrics.StatsDClient;
import com.raldanor.metrics.SystemMetricsCollector;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.server.DefaultUserPreferencesManager;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.audit.AuditSystem;
import com.raldanor.server.audit.EFPortalAuditSystem;
import com.raldanor.server.authorization.AccountLocker;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.authorization.DefaultAccountLocker;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.enterprise.HazelcastDataStructuresProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.services.DefaultServiceFactory;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.nanocontainer.integrationkit.ContainerComposer;
import org.picocontainer.MutablePicoContainer;

/**
 * composeContainer is the single entry point, and every other method here is reached from it
 * directly or through another helper.
 */
public class RaldaNorContainerComposer implements ContainerComposer {
    
    private static final String ENTERPRISE_RALDANOR = "com.raldanor.server.enterprise.RaldaNor";
    private static final String PRO_RALDANOR = "com.raldanor.server.repository.pro.RaldaNor";
    private static final String ENT = "ENT";
    private static final String PRO = "PRO";
    
    /**
     * Maps an edition to its RaldaNor class name; VERSIONS gives the fallback edition, ENT to
     * PRO, while PRO maps to null and ends the search.
     */
    private static final Map<String, String> ENGINFRAMES = new HashMap<String, String>(3);
    /**
     * Keys are the edition strings used in ENGINFRAMES. A missing key and a null value both make
     * findNextVersion return null.
     */
    private static final Map<String, String> VERSIONS;
    
    /**
     * Values are loaded with Class.forName in loadServiceDefinitionStore, and a name that does not
     * resolve becomes an Error there.
     */
    private static final Map<String, String> STORES;
    
    static {
        ENGINFRAMES.put(ENT, ENTERPRISE_RALDANOR);
        ENGINFRAMES.put(PRO, PRO_RALDANOR);
        
        VERSIONS = new HashMap<String, String>(3);
        VERSIONS.put(ENT, PRO);
        VERSIONS.put(PRO, null);
        
        STORES = new HashMap<String, String>(3);
        // Keyed by RaldaNor class name, so every class in ENGINFRAMES needs an entry here or
        // loadServiceDefinitionStore throws.
        STORES.put(PRO_RALDANOR, "com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore");
        STORES.put(ENTERPRISE_RALDANOR, "com.raldanor.server.enterprise.EnterpriseServiceDefinitionStore");
    }
    
    /*
     * (non-Javadoc)
     * @see
     * org.nanocontainer.integrationkit.ContainerComposer#composeContainer(org
     * .picocontainer.MutablePicoContainer, java.lang.Object)
     */
    public void composeContainer(MutablePicoContainer container, Object compositionScope) {
        // All registrations below run only for a ServletContext scope. For other scopes the
        // container is left unchanged and only the final log line runs.
        if (compositionScope instanceof ServletContext) {
            // Installed first, so locator lookups made through Utils during the later steps reach
            // this container's components.
            Utils.setServiceLocator(new PicoLocator(container));
            
            final ServletContext servletContext = (ServletContext) compositionScope;
            // Only the first "/" is removed, e.g. "/raldanor" becomes "raldanor".
            Utils.loadUtils(new ServerUtils(servletContext.getContextPath().replaceFirst("/", "")));
            
            // RaldaNorContext and EC2Detector are only registered here; licensing later reads the
            // context back from the container.
            registerEC2Detector(container);
            container.registerComponentImplementation(RaldaNorContext.class, RaldaNorContext.class);
            
            // Sets the global logger manager through LogFactory and touches no container state.
            registerLoggerManager();
            registerBaseComponents(container);
            
            // The cast throws ClassCastException if makeUtils returns anything other than a
            // ServerUtils.
            final ServerUtils utils = (ServerUtils) Utils.makeUtils();
            utils.setup(servletContext);
            
            registerDataStructureProvider(container);
            
            container.registerComponentImplementation(RaldaNorSessionManager.class, DefaultRaldaNorSessionManager.class);
            container.registerComponentImplementation(AccountLocker.class, DefaultAccountLocker.class);
            
            // Must follow registerBaseComponents, because the post-processor step reads
            // SourceFactory back from the container.
            registerRaldaNor(container);
            
            // Licensing fetches RaldaNorContext from the container, so RaldaNorContext and
            // EC2Detector must be registered before this call.
            LicensingMethod.registerLicensingComponents(container);
            
            // just assign a service definition store
            utils.setServiceDefinitionStore((ServiceDefinitionStore) container.getComponentInstance(ServiceDefinitionStore.class));
            
            // to kick off inner containers
            container.getComponentInstance(RaldaNorContext.class);
        }
        // Logged whether or not the scope was a servlet context.
        getLog().info("PicoContainer classes registered");
    }
    
    /**
     * This method and registerEC2Detector are package-private and not final, so a subclass in the
     * same package can override them to bind a different implementation.
     */
    void registerDataStructureProvider(final MutablePicoContainer container) {
        container.registerComponentImplementation(FullDataStructureProvider.class, HazelcastDataStructuresProvider.class);
    }
    
    void registerEC2Detector(final MutablePicoContainer container) {
        container.registerComponentImplementation(EC2Detector.class, FileBasedEC2Detector.class);
    }
    
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
    
    private void registerLoggerManager() {
        // new File(null, child) with an unset property treats the child as a relative path, e.g.
        // "conf/log.server.xconf" resolved against the working directory.
        final File confFile = new File(System.getProperty("EF_ROOT"), "conf/log.server.xconf");
        final File primaryFile = new File(System.getProperty("EF_CONF_ROOT"), "raldanor/log.server.xconf");
        // configure the logger from file, falling back to a console logger
        // if the configuration cannot be loaded
        try {
            LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(new FallbackFileSource(primaryFile, confFile)));
        } catch (final LogConfigureException lce) {
            // Both failure paths do the same thing: they print the stack trace and a message to
            // System.err, then install a console logger at WARN. Start-up then continues without
            // the file configuration.
            lce.printStackTrace(System.err);
            System.err.println("Unable to configure default logger manager, using console");
            LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(ConsoleLoggerManager.WARN));
        } catch (final SourceCreateException se) {
            se.printStackTrace(System.err);
            System.err.println("Unable to configure default logger manager, using console");
            LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(ConsoleLoggerManager.WARN));
        }
    }
    
    /**
     * These are bindings only; nothing here asks the container for an instance.
     */
    private void registerBaseComponents(final MutablePicoContainer container) {
        container.registerComponentImplementation(CacheManager.class, ExecutionContextCacheManager.class);
        container.registerComponentImplementation(SourceFactory.class, DefaultSourceFactory.class);
        container.registerComponentImplementation(DocParser.class, JAXPParser.class);
        container.registerComponentImplementation(DocTransformer.class, JAXPTransformer.class);
        container.registerComponentImplementation(DocumentCache.class, DefaultDocumentCache.class);
        
        container.registerComponentImplementation(AuthorizationManager.class, AuthorizationManagerImpl.class);
        container.registerComponentImplementation(ServiceStrategyFactory.class, ServiceStrategyFactory.class);
        container.registerComponentImplementation(AgentCreator.class, DefaultAgentCreator.class);
        container.registerComponentImplementation(ServiceExecutor.class, DefaultServiceExecutor.class);
        
        container.registerComponentImplementation(ServiceParserFactory.class, DefaultServiceParserFactory.class);
        container.registerComponentImplementation(ServiceFactory.class, DefaultServiceFactory.class);
        container.registerComponentImplementation(StylesheetCacheFactory.class, DefaultStylesheetCacheFactory.class);
        container.registerComponentImplementation(MessageBus.class, DefaultMessageBus.class);
        container.registerComponentImplementation(ServiceScheduler.class, ServiceScheduler.class);
        container.registerComponentImplementation(Performance.class, Performance.class);
        container.registerComponentImplementation(EFSystemProperties.class, DefaultSystemProperties.class);
        container.registerComponentImplementation(StatsDClient.class, StatsDClient.class);
        container.registerComponentImplementation(SystemMetricsCollector.class, SystemMetricsCollector.class);
        container.registerComponentImplementation(JvmMetricsCollector.class, JvmMetricsCollector.class);
        container.registerComponentImplementation(LicenseMetricsCollector.class, LicenseMetricsCollector.class);
    }
    
    /**
     * @param container
     *            the container to register the RaldaNor components into
     */
    private void registerRaldaNor(final MutablePicoContainer container) {
        // The loaded class is both bound as RaldaNor and passed on to pick the service definition
        // store. The store therefore matches the edition actually loaded, not the one first
        // requested.
        final Class<?> raldanor = loadRaldaNor();
        container.registerComponentImplementation(RaldaNor.class, raldanor);
        
        container.registerComponentImplementation(AuditSystem.class, EFPortalAuditSystem.class);
        container.registerComponentImplementation(AuthenticationManager.class, CentralAuthority.class);
        
        // Failures in the repository directory, store lookup and post-processor steps surface as
        // Error and abort composition.
        registerSpoolerRepository(container);
        registerServiceDefinitionStore(raldanor, container);
        registerPostProcessor(container);
        container.registerComponentImplementation(UserPreferencesManager.class, DefaultUserPreferencesManager.class);
        container.registerComponentImplementation(RaldaNorVersion.class, DefaultRaldaNorVersion.class);
    }
    
    /**
     * Tries to identify the current installation to decide which class to load
     * to start RaldaNor, the default implementation returns the current
     * license in use which is Professional or Enterprise
     * 
     * @return the installation as a string, cannot be null
     */
    String findRaldaNorVersion() {
        // Returns ENT when LicenseUtil reports an enterprise licence and PRO otherwise.
        return (LicenseUtil.isEnterprise() ? ENT : PRO);
    }
    
    /**
     * Loads the RaldaNor, the strategy used is to try to load the RaldaNor
     * for the current installation or a fallback version, if the RaldaNor was
     * correctly found it will be used to load everything else, otherwise it
     * will trigger a fatal error
     * 
     * @return the RaldaNor
     */
    private Class<?> loadRaldaNor() {
        // Upper-cased so that the key matches ENGINFRAMES whatever case findRaldaNorVersion
        // returns.
        String currentVersion = findRaldaNorVersion().toUpperCase();
        // Keeps the edition first requested, so log and error messages name it even after falling
        // back.
        final String version = currentVersion;
        
        getLog().info(String.format("Starting RaldaNor %s", version));
        
        Class<?> raldanor = null;
        
        // Trace for ENT with no enterprise class on the classpath: forName fails and VERSIONS
        // gives PRO, so the professional class is tried. If that also fails, VERSIONS gives null
        // and the loop breaks.
        while (raldanor == null) {
            
            final String className = ENGINFRAMES.get(currentVersion);
            
            try {
                // An edition missing from ENGINFRAMES gives a null className. Class.forName then
                // throws NullPointerException, which is caught here like a missing class, and the
                // search moves on.
                raldanor = Class.forName(className);
            } catch (final Exception e) {
                currentVersion = findNextVersion(currentVersion);
                if (currentVersion == null) {
                    break;
                }
                // Upper-cased again, so a fallback value from VERSIONS matches the ENGINFRAMES
                // keys whatever its case.
                currentVersion = currentVersion.toUpperCase();
                getLog().info(String.format("RaldaNor %s not found, trying fallback to %s", version, currentVersion));
            }
        }
        
        if (raldanor != null) {
            return raldanor;
        }
        
        // Thrown as an Error rather than an Exception, so catch blocks for Exception above this
        // call do not stop it.
        throw new Error(String.format("RaldaNor could not create repository for '%s' version", version));
    }
    
    /**
     * Returns the next fallback RaldaNor
     * 
     * @param name
     *            the name of the current RaldaNor
     * @return the name of the fallback RaldaNor, null if there are no more
     *         fallbacks
     */
    String findNextVersion(final String name) {
        // An unknown name and PRO both give null, which ends the search in loadRaldaNor.
        return VERSIONS.get(name);
    }
    
    private void registerSpoolerRepository(final MutablePicoContainer container) {
        container.registerComponentImplementation(SpoolerFactory.class, DefaultSpoolerFactory.class);
        // Bound as an instance under File.class, so any component the container resolves with a
        // File dependency receives this directory.
        container.registerComponentInstance(File.class, findRepositoryDir());
        container.registerComponentImplementation(SpoolerRepository.class, DefaultSpoolerRepository.class);
    }
    
    private File findRepositoryDir() {
        final File repositoryDir = Utils.getRepositoryDir();
        // An existing directory is returned as is. Otherwise it and any missing parents are
        // created, and a failed mkdirs aborts start-up with an Error.
        if (!repositoryDir.exists()) {
            if (!repositoryDir.mkdirs()) {
                throw new Error(String.format("RaldaNor could not create repository in %s", repositoryDir.getAbsolutePath()));
            }
        }
        return repositoryDir;
    }
    
    @SuppressWarnings("unchecked")
    private void registerServiceDefinitionStore(final Class<?> raldanor, final MutablePicoContainer container) {
        container.registerComponentImplementation(ServiceDefinitionStore.class, loadServiceDefinitionStore(raldanor));
    }
    
    private Class<?> loadServiceDefinitionStore(final Class<?> raldanor) {
        // Looks up the loaded class's name; e.g. the enterprise RaldaNor class gives
        // "com.raldanor.server.enterprise.EnterpriseServiceDefinitionStore".
        final String storeName = STORES.get(raldanor.getName());
        if (storeName != null) {
            try {
                return Class.forName(storeName);
            } catch (final ClassNotFoundException e) {
                // The ClassNotFoundException is kept as the cause of the Error.
                throw new Error(String.format("RaldaNor could not create store for %s", raldanor), e);
            }
        }
        // Reached when the RaldaNor class has no STORES entry.
        throw new Error(String.format("RaldaNor could not create store for %s", raldanor));
    }
    
    private void registerPostProcessor(final MutablePicoContainer container) {
        final Source source = findPostProcessorSource(container);
        // Registration is skipped when the factory returns null. A missing or unreadable file
        // never reaches this point, because it throws an Error first.
        if (source != null) {
            // Bound as a single instance under Source.class, so any component resolved with a
            // Source dependency gets this one.
            container.registerComponentInstance(Source.class, source);
            container.registerComponentImplementation(RaldaNorPostProcessor.class, RaldaNorPostProcessor.class);
        }
    }
    
    private Source findPostProcessorSource(final MutablePicoContainer container) {
        // The "ef.processor.conf" property wins; when it is void, the default
        // "${EF_ROOT}/conf/processor.conf" is used. Either way, Utils.expand resolves placeholders
        // before the file is checked.
        String processorConf = Utils.getProperty("ef.processor.conf");
        
        if (Utils.isVoid(processorConf)) {
            processorConf = "${EF_ROOT}/conf/processor.conf";
        }
        
        processorConf = Utils.expand(processorConf);
        final File conf = new File(processorConf);
        
        // Both absence and unreadability stop start-up with an Error that names the file.
        if (!conf.exists() || !conf.canRead()) {
            throw new Error(String.format("'%s' does not exist or is not readable", conf));
        }
        
        // Instantiates the SourceFactory bound in registerBaseComponents, which is why that method
        // runs before registerRaldaNor.
        final SourceFactory factory = (SourceFactory) container.getComponentInstance(SourceFactory.class);
        
        try {
            // The expanded path string, not the File, is handed to the factory.
            return factory.create(processorConf);
        } catch (final SourceCreateException se) {
            throw new Error(String.format("Unable to load %s", processorConf), se);
        }
    }
    
}
