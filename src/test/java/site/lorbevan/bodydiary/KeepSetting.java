package site.lorbevan.bodydiary;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Setting is static and outlives a test: keeps its values and puts them back afterwards. */
public class KeepSetting extends ExternalResource {
    private final Map<Field, Object> saved = new HashMap<>();

    @Override
    protected void before() throws Throwable {
        for (Field f : Setting.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                saved.put(f, f.get(null));
            }
        }
    }

    @Override
    protected void after() {
        restore();
    }

    /** Puts back the values Setting had before the test, as a new process would have them. */
    public void restore() {
        try {
            for (Map.Entry<Field, Object> e : saved.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
