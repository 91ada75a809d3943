package kotlin.collections;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Each method forwards unchanged to a same-named method in a SetsKt part class.
 */
public final class SetsKt extends SetsKt___SetsKt {

    public static <T> Set<T> emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    public static <E> Set<E> build(Set<E> builder) {
        return SetsKt__SetsJVMKt.build(builder);
    }

    public static <E> Set<E> createSetBuilder() {
        return SetsKt__SetsJVMKt.createSetBuilder();
    }

    public static <T> Set<T> mutableSetOf(T... elements) {
        return SetsKt__SetsKt.mutableSetOf(elements);
    }

    public static <T> LinkedHashSet<T> linkedSetOf(T... elements) {
        return SetsKt__SetsKt.linkedSetOf(elements);
    }

    /**
     * This single-element overload forwards to a different part class than the varargs one.
     */
    public static <T> Set<T> setOf(T element) {
        return SetsKt__SetsJVMKt.setOf(element);
    }

    public static <T> Set<T> setOf(T... elements) {
        return SetsKt__SetsKt.setOf(elements);
    }

    /**
     * The receiver is passed first and is left unchanged; a new set is returned.
     */
    public static <T> Set<T> minus(Set<? extends T> $this$minus, Iterable<? extends T> elements) {
        return SetsKt___SetsKt.minus($this$minus, elements);
    }

    public static <T> Set<T> plus(Set<? extends T> $this$plus, Iterable<? extends T> elements) {
        return SetsKt___SetsKt.plus($this$plus, elements);
    }

    public static <T> Set<T> plus(Set<? extends T> $this$plus, T element) {
        return SetsKt___SetsKt.plus($this$plus, element);
    }
}
