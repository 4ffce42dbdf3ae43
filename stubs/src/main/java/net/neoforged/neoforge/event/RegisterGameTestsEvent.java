// Stand-in for the host (NeoForge 21.1): mod-bus event collecting game-test classes and methods.
package net.neoforged.neoforge.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.gametest.framework.GameTest;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Method> methods = new LinkedHashSet<>();

    /** Registers every @GameTest method the class declares, in name order. */
    public void register(Class<?> testClass) {
        List<Method> found = new ArrayList<>();
        for (Method method : testClass.getDeclaredMethods()) if (method.isAnnotationPresent(GameTest.class)) found.add(method);
        found.sort(Comparator.comparing(Method::getName));
        methods.addAll(found);
    }

    public void register(Method testMethod) { methods.add(testMethod); }

    /** Host: the registered test methods, in registration order. */
    public List<Method> getTestMethods() { return List.copyOf(methods); }
}
