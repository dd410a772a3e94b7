package com.calnevel.cloud.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.objenesis.SpringObjenesis;
import org.springframework.util.ReflectionUtils;

/**
 * Shallow copy of any object: a new instance of the source's own class, made without calling a
 * constructor, whose instance fields (final ones too) hold the source's values. The fields of each
 * class are looked up once and cached.
 */
public class CachedBeanCopier {

    private static final CachedBeanCopier INSTANCE = new CachedBeanCopier();

    private final SpringObjenesis objenesis = new SpringObjenesis();

    private final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    public static CachedBeanCopier getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T copy(T source) {
        // No constructor runs, so constructor checks and side effects are skipped.
        T target = (T) objenesis.newInstance(source.getClass());
        // Cached by runtime class, so subclass fields are copied too. The concurrent map lets
        // threads share the cache.
        for (Field field : fieldCache.computeIfAbsent(source.getClass(), this::instanceFields)) {
            // A shallow copy: the copy refers to the same field objects as the source.
            ReflectionUtils.setField(field, target, ReflectionUtils.getField(field, source));
        }
        return target;
    }

    private List<Field> instanceFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(type, field -> {
            // Made accessible once here, so private and final fields can be read and set on every
            // copy.
            ReflectionUtils.makeAccessible(field);
            fields.add(field);
        }, field -> !Modifier.isStatic(field.getModifiers()));
        return fields;
    }

}
