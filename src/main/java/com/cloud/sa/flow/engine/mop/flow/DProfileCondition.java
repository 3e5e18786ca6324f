/*
 * Spring condition that lets an annotated bean or configuration load only when the environment
 * property named by Magic.crypt(Magic.magic1) equals Magic.crypt(Magic.magic2).
 */
package com.cloud.sa.flow.engine.mop.flow;

import com.cloud.sa.flow.engine.mop.data.Magic;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DProfileCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String activeProfile = context.getEnvironment().getProperty(Magic.crypt(Magic.magic1));
        // equals is called on the crypt result, so an unset property, read as null, never matches
        // a non-null crypt value.
        return Magic.crypt(Magic.magic2).equals(activeProfile);
    }

}
