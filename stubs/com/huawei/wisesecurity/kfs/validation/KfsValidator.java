// Stands in for the vendor's security SDK (KFS) validator: checks the constraint annotations on an
// object's fields (its class and superclasses) by reflection.
package com.huawei.wisesecurity.kfs.validation;

import com.huawei.wisesecurity.kfs.exception.KfsValidationException;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotBlank;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsStringRange;

import java.lang.reflect.Field;

public final class KfsValidator {
    private KfsValidator() {
    }

    public static void validate(Object target) throws KfsValidationException {
        if (target == null) {
            throw new KfsValidationException("validate target is null");
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(target);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new KfsValidationException("cannot read " + field.getName());
                }
                check(field, value);
            }
        }
    }

    private static void check(Field field, Object value) throws KfsValidationException {
        String name = field.getName();
        if (field.isAnnotationPresent(KfsNotNull.class) && value == null) {
            throw new KfsValidationException(name + " must not be null");
        }
        if (field.isAnnotationPresent(KfsNotBlank.class) && value instanceof String
                && ((String) value).trim().isEmpty()) {
            throw new KfsValidationException(name + " must not be blank");
        }
        KfsStringRange range = field.getAnnotation(KfsStringRange.class);
        if (range != null && value instanceof String) {
            int length = ((String) value).length();
            if (length < range.min() || length > range.max()) {
                throw new KfsValidationException(name + " length must be in [" + range.min() + ", " + range.max() + "]");
            }
        }
    }
}
