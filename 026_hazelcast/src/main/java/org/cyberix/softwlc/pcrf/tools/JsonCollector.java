/*
 * Gathers a stream's elements into one Vert.x JsonArray. Each stream part starts from a new empty
 * array, elements are appended in encounter order, and the parts of a parallel stream are joined
 * by appending the right array to the left one.
 */
package org.cyberix.softwlc.pcrf.tools;

import io.vertx.core.json.JsonArray;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/** Collects a stream into a JsonArray. */
public class JsonCollector implements Collector<Object, JsonArray, JsonArray> {

    @Override
    public Supplier<JsonArray> supplier() {
        return JsonArray::new;
    }

    @Override
    public BiConsumer<JsonArray, Object> accumulator() {
        return JsonArray::add;
    }

    @Override
    public BinaryOperator<JsonArray> combiner() {
        return JsonArray::addAll;
    }

    @Override
    public Function<JsonArray, JsonArray> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // Only IDENTITY_FINISH is declared, so the stream may skip the finisher, and parallel
        // parts are still combined in order.
        return Collections.singleton(Characteristics.IDENTITY_FINISH);
    }
}
