/*
 * Binds Spring Boot configuration under the "dayu" prefix into one object, with nested container
 * and trace groups bound through their own classes. Several getters derive their values instead of
 * returning a field as stored: route and debug become "key=value" tag strings, the namespace is
 * trimmed or widened to "*", and the container tags and map come from the nested container when
 * one is bound. The equals, hashCode and toString methods read through these getters, so they see
 * the derived values rather than the raw fields.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "dayu")
public class DayuProperties {
    public static final String RE_NAMESPACE                           = "dy.namespace";
    public static final String RE_DEBUG                               = "dy.debug";
    public static final String RE_ROUTE                               = "dy.route";
    public static final String RE_CONTAINER_PREFIX                    = "dy.container.";
    public static final String RE_GROUP                               = "group";
    @Deprecated
    public static final String RE_GRAY_GROUP                          = "grayGroup";
    /**
     * Holds the placeholder text itself, so that a raw property value can be compared against it
     * in the same way getNamespace compares against NAMESPACE_PLACE_HOLD.
     */
    public static final String EMPTY_SUB_SERVICE_PLACE_HOLD           = "${dayu.subscribed-services}";
    /**
     * Separator for a namespace value that lists several namespaces, such as "a,b".
     */
    public static final String NAMESPACE_SPLIT_SYMBOL                         = ",";
    public static final String NAMESPACE_ALL                          = "*";
    public static final String NAMESPACE_PLACE_HOLD                   = "${dayu.namespace}";

    /**
     * Must not be null, because getNamespace calls trim on it and equals, hashCode and toString
     * all go through getNamespace.
     */
    private String namespace               = "";
    private String subscribedServices      = "empty";
    @Deprecated
    private String debug;
    private String route;
    /**
     * Read only while no container group is bound; after that, getContainerTags ignores this
     * field.
     */
    private String containerTags           = "";
    private String extTags           = "";
    /**
     * Starts as an empty mutable list; the getter returns this same instance, so changes that
     * callers make to it change this object.
     */
    private List<String> allowTransparentHeadPrefixList = Lists.newArrayList();
    @NestedConfigurationProperty
    private DayuContainerProperties container;
    @NestedConfigurationProperty
    private DayuTraceProperties trace;



    /**
     * The nested container takes precedence: with a container bound, a containerTags value set
     * here is never returned, and equals and hashCode ignore it too.
     */
    public String getContainerTags() {
        if(container == null)
            return containerTags;
        return container.getContainerTags();
    }

    /**
     * Without a container, each call returns a new empty LinkedHashMap, so entries that a caller
     * adds to it are not kept between calls.
     */
    public Map<String, String> getContainerMap() {
        if(container == null)
            return Maps.newLinkedHashMap();
        return container.getContainerMap();
    }

    @Deprecated
    public String getDebug() {
        return debug;
    }


    @Deprecated
    public String getDebugTag() {
        if(StringUtils.isBlank(debug))
            return "";
        return RE_DEBUG + "=" + debug;
    }

    public String getRoute() {
        return route;
    }
    /**
     * Follows the same rule as getDebugTag: a blank route gives "", and route "v2" gives
     * "dy.route=v2", with no trimming.
     */
    public String getRouteTag() {
        if(StringUtils.isBlank(route))
            return "";
        return RE_ROUTE + "=" + route;
    }

    /**
     * The placeholder check is exact and runs before trimming, so " ${dayu.namespace}" is not
     * widened and comes back as "${dayu.namespace}"; " a " comes back as "a".
     */
    public String getNamespace() {
        // An unresolved placeholder means every namespace
        if(NAMESPACE_PLACE_HOLD.equals(namespace))
            return NAMESPACE_ALL;
        return namespace.trim();
    }

    public String getSubscribedServices() {
        return subscribedServices;
    }

    public String getExtTags() {
        return extTags;
    }

    public List<String> getAllowTransparentHeadPrefixList() {
        return allowTransparentHeadPrefixList;
    }

    public DayuContainerProperties getContainer() {
        return container;
    }

    public DayuTraceProperties getTrace() {
        return trace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setSubscribedServices(String subscribedServices) {
        this.subscribedServices = subscribedServices;
    }

    @Deprecated
    public void setDebug(String debug) {
        this.debug = debug;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setContainerTags(String containerTags) {
        this.containerTags = containerTags;
    }

    public void setExtTags(String extTags) {
        this.extTags = extTags;
    }

    public void setAllowTransparentHeadPrefixList(List<String> allowTransparentHeadPrefixList) {
        this.allowTransparentHeadPrefixList = allowTransparentHeadPrefixList;
    }

    public void setContainer(DayuContainerProperties container) {
        this.container = container;
    }

    public void setTrace(DayuTraceProperties trace) {
        this.trace = trace;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DayuProperties)) return false;
        final DayuProperties other = (DayuProperties) o;
        // The canEqual check runs in the other direction, so a subclass that overrides canEqual
        // makes both a.equals(b) and b.equals(a) false instead of only one of them.
        if (!other.canEqual(this)) return false;
        final Object this$namespace = this.getNamespace();
        final Object other$namespace = other.getNamespace();
        if (this$namespace == null ? other$namespace != null : !this$namespace.equals(other$namespace))
            return false;
        final Object this$subscribedServices = this.getSubscribedServices();
        final Object other$subscribedServices = other.getSubscribedServices();
        if (this$subscribedServices == null ? other$subscribedServices != null : !this$subscribedServices.equals(other$subscribedServices))
            return false;
        final Object this$debug = this.getDebug();
        final Object other$debug = other.getDebug();
        if (this$debug == null ? other$debug != null : !this$debug.equals(other$debug))
            return false;
        final Object this$route = this.getRoute();
        final Object other$route = other.getRoute();
        if (this$route == null ? other$route != null : !this$route.equals(other$route))
            return false;
        final Object this$containerTags = this.getContainerTags();
        final Object other$containerTags = other.getContainerTags();
        if (this$containerTags == null ? other$containerTags != null : !this$containerTags.equals(other$containerTags))
            return false;
        final Object this$extTags = this.getExtTags();
        final Object other$extTags = other.getExtTags();
        if (this$extTags == null ? other$extTags != null : !this$extTags.equals(other$extTags))
            return false;
        final Object this$allowTransparentHeadPrefixList = this.getAllowTransparentHeadPrefixList();
        final Object other$allowTransparentHeadPrefixList = other.getAllowTransparentHeadPrefixList();
        if (this$allowTransparentHeadPrefixList == null ? other$allowTransparentHeadPrefixList != null : !this$allowTransparentHeadPrefixList.equals(other$allowTransparentHeadPrefixList))
            return false;
        final Object this$container = this.getContainer();
        final Object other$container = other.getContainer();
        if (this$container == null ? other$container != null : !this$container.equals(other$container))
            return false;
        final Object this$trace = this.getTrace();
        final Object other$trace = other.getTrace();
        if (this$trace == null ? other$trace != null : !this$trace.equals(other$trace))
            return false;
        return true;
    }

    /**
     * Subclasses that add fields to equality override this method so that plain DayuProperties
     * instances do not compare equal to them.
     */
    protected boolean canEqual(Object other) {
        return other instanceof DayuProperties;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $namespace = this.getNamespace();
        result = result * PRIME + ($namespace == null ? 43 : $namespace.hashCode());
        final Object $subscribedServices = this.getSubscribedServices();
        result = result * PRIME + ($subscribedServices == null ? 43 : $subscribedServices.hashCode());
        final Object $debug = this.getDebug();
        result = result * PRIME + ($debug == null ? 43 : $debug.hashCode());
        final Object $route = this.getRoute();
        result = result * PRIME + ($route == null ? 43 : $route.hashCode());
        final Object $containerTags = this.getContainerTags();
        result = result * PRIME + ($containerTags == null ? 43 : $containerTags.hashCode());
        final Object $extTags = this.getExtTags();
        result = result * PRIME + ($extTags == null ? 43 : $extTags.hashCode());
        final Object $allowTransparentHeadPrefixList = this.getAllowTransparentHeadPrefixList();
        result = result * PRIME + ($allowTransparentHeadPrefixList == null ? 43 : $allowTransparentHeadPrefixList.hashCode());
        final Object $container = this.getContainer();
        result = result * PRIME + ($container == null ? 43 : $container.hashCode());
        final Object $trace = this.getTrace();
        result = result * PRIME + ($trace == null ? 43 : $trace.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DayuProperties(namespace=" + this.getNamespace() + ", subscribedServices=" + this.getSubscribedServices() + ", debug=" + this.getDebug() + ", route=" + this.getRoute() + ", containerTags=" + this.getContainerTags() + ", extTags=" + this.getExtTags() + ", allowTransparentHeadPrefixList=" + this.getAllowTransparentHeadPrefixList() + ", container=" + this.getContainer() + ", trace=" + this.getTrace() + ")";
    }
}
