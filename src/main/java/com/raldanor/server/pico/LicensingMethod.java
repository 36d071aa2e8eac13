/*
 * Chooses how the server checks licences and registers the matching licence components into a
 * PicoContainer. registerLicensingComponents reads RaldaNorContext from the container and walks
 * the constants in declaration order: EC2, RLM, LEGACY. It takes the first constant whose isValid
 * returns true and lets that constant register its classes. LEGACY's isValid always returns true,
 * so LEGACY is chosen whenever neither EC2 nor RLM applies.
 */
package com.raldanor.server.pico;

import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.EC2LicenseManager;
import com.raldanor.common.license.LicenseChecker;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseTable;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.license.LicenseValidator;
import com.raldanor.common.license.LicensedComponentTable;
import com.raldanor.common.license.RlmLicenseChecker;
import com.raldanor.common.license.RlmLicenseManager;
import com.raldanor.common.license.RlmLicenseTable;
import com.raldanor.common.license.RlmTokenAllocationTable;
import com.raldanor.common.license.TokenAllocationTable;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Arrays;

import org.picocontainer.MutablePicoContainer;

public enum LicensingMethod {
    
    /**
     * Uses EC2LicenseManager
     */
    EC2 {
        
        @Override
        public boolean isValid(final RaldaNorContext context) {
            return context.isRunningOnEc2();
        }
        
        // Registers only the LicenseManager binding, with no tables, validator or checker.
        @Override
        public void registerComponents(final MutablePicoContainer container) {
            container.registerComponentImplementation(LicenseManager.class, EC2LicenseManager.class);
        }
    },
    
    /**
     * Uses RLM
     */
    RLM {
        
        // Consulted only when the context reports it is not running on EC2, because EC2 is checked
        // first. A server on EC2 that also uses RLM gets EC2.
        @Override
        public boolean isValid(final RaldaNorContext context) {
            return LicenseUtil.isUsingRlm();
        }
        
        @Override
        public void registerComponents(final MutablePicoContainer container) {
            // Each class is bound under its own type except LicenseManager. These calls only
            // register classes and do not ask the container for instances.
            container.registerComponentImplementation(RlmLicenseTable.class, RlmLicenseTable.class);
            // LEGACY binds LicensedComponentTable and LicenseValidator the same way. The two
            // methods differ in their table, token allocation, checker and manager classes.
            container.registerComponentImplementation(LicensedComponentTable.class, LicensedComponentTable.class);
            container.registerComponentImplementation(LicenseValidator.class, LicenseValidator.class);
            container.registerComponentImplementation(RlmTokenAllocationTable.class, RlmTokenAllocationTable.class);
            container.registerComponentImplementation(RlmLicenseChecker.class, RlmLicenseChecker.class);
            container.registerComponentImplementation(LicenseManager.class, RlmLicenseManager.class);
            
        }
    },
    
    /**
     * Uses License Table and Token Allocation Table
     */
    LEGACY {
        @Override
        public boolean isValid(final RaldaNorContext context) {
            return true;
        }
        
        @Override
        public void registerComponents(final MutablePicoContainer container) {
            container.registerComponentImplementation(LicenseTable.class, LicenseTable.class);
            container.registerComponentImplementation(LicensedComponentTable.class, LicensedComponentTable.class);
            container.registerComponentImplementation(LicenseValidator.class, LicenseValidator.class);
            container.registerComponentImplementation(TokenAllocationTable.class, TokenAllocationTable.class);
            container.registerComponentImplementation(LicenseChecker.class, LicenseChecker.class);
            container.registerComponentImplementation(LicenseManager.class, DefaultLicenseManager.class);
        }
        
        // Only LEGACY overrides toString, so the startup log shows this sentence for LEGACY and
        // the plain constant names "EC2" or "RLM" otherwise.
        @Override
        public String toString() {
            return "File based licensing using license.ef file";
        }
    };
    
    /**
     * Asked of each constant in declaration order until one returns true.
     */
    public abstract boolean isValid(RaldaNorContext context);
    
    public abstract void registerComponents(MutablePicoContainer container);
    
    public static void registerLicensingComponents(final MutablePicoContainer container) {
        // This creates RaldaNorContext and its dependencies, so both must be registered before
        // this call.
        final RaldaNorContext context = (RaldaNorContext) container.getComponentInstance(RaldaNorContext.class);
        // findFirst stops at the first match, so later constants are not asked once one returns
        // true. orElse(LEGACY) applies only if none matches.
        final LicensingMethod licensingMethod = Arrays.stream(values()).filter(m -> m.isValid(context)).findFirst().orElse(LEGACY);
        getLog().info("RaldaNor uses licensing method: " + licensingMethod);
        licensingMethod.registerComponents(container);
    }
    
    private static Log getLog() {
        return LogFactory.getLog(LicensingMethod.class);
    }
}
