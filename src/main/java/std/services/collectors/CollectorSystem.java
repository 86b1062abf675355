/*
 * Writes a text snapshot of the runtime into the report's "system.txt": six virtual machine and
 * operating system properties as "key: value" lines, the processor count, and the free, total and
 * maximum memory in bytes.
 */
package std.services.collectors;

import std.services.services.ServiceCrashDataCollector;

/**
 * Adds "system.txt": the virtual machine, the operating system and the memory at the crash.
 */
public class CollectorSystem implements ServiceCrashDataCollector.DataCollector {

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext context) {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        // A property that is not set is written as "null".
        for (String key : new String[]{"java.vm.name", "java.vm.version", "java.version", "os.name", "os.version", "os.arch"}) {
            sb.append(key).append(": ").append(System.getProperty(key)).append('\n');
        }
        sb.append("processors: ").append(rt.availableProcessors()).append('\n');
        sb.append("memory free/total/max: ").append(rt.freeMemory()).append('/').append(rt.totalMemory()).append('/').append(rt.maxMemory()).append('\n');
        // The cast chooses the write(String, Object) overload, which stores the text as UTF-8.
        context.write("system.txt", (Object) sb.toString());
    }
}
