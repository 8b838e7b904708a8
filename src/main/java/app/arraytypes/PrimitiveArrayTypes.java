/*
 * Holds shared handlers for sixteen array types: eight primitive arrays and their eight boxed
 * counterparts. Each handler is built with a null ArrayTypeSpec, and the class hands its spec to
 * TypeHandler without change.
 */
package app.arraytypes;

/**
 * Represents array types of primitive or primitive Object "types".
 *
 * <p>For example, the int[] type, the short[] type, the Character[] type, etc.
 *
 * @param <T> An array type.
 */
public class PrimitiveArrayTypes<T> extends TypeHandler<T> {

  /**
   * These handlers are public, static and not final, so a reassignment from any code changes the
   * handler seen by every later reader of the field. Each one is created when PrimitiveArrayTypes
   * is first initialized.
   */
  public static TypeHandler<int[]> intArrayType = new IntArrayType(null);

  public static TypeHandler<Integer[]> integerArrayType = new IntegerArrayType(null);

  public static TypeHandler<short[]> shortArrayType = new ShortArrayType(null);

  public static TypeHandler<Short[]> shortObjectArrayType = new ShortObjectArrayType(null);

  public static TypeHandler<byte[]> byteArrayType = new ByteArrayType(null);

  public static TypeHandler<Byte[]> byteObjectArrayType = new ByteObjectArrayType(null);

  public static TypeHandler<char[]> charArrayType = new CharArrayType(null);

  public static TypeHandler<Character[]> characterArrayType = new CharacterArrayType(null);

  public static TypeHandler<long[]> longArrayType = new LongArrayType(null);

  public static TypeHandler<Long[]> longObjectArrayType = new LongObjectArrayType(null);

  public static TypeHandler<float[]> floatArrayType = new FloatArrayType(null);

  public static TypeHandler<Float[]> floatObjectArrayType = new FloatObjectArrayType(null);

  public static TypeHandler<double[]> doubleArrayType = new DoubleArrayType(null);

  public static TypeHandler<Double[]> doubleObjectArrayType = new DoubleObjectArrayType(null);

  public static TypeHandler<boolean[]> booleanArrayType = new BooleanArrayType(null);

  public static TypeHandler<Boolean[]> booleanObjectArrayType = new BooleanObjectArrayType(null);

  /**
   * The spec is forwarded untouched, so the static handlers above reach TypeHandler with a null
   * spec.
   */
  public PrimitiveArrayTypes(ArrayTypeSpec type) {
    super(type);
  }
}
