package app.arraytypes;

/**
 * Represents a primitive short array type.
 */
class ShortArrayType extends PrimitiveArrayTypes<short[]> {

    /**
     * Passing null builds the shared instance held in PrimitiveArrayTypes.shortArrayType.
     */
    ShortArrayType(ArrayTypeSpec type) {
        super(type);
    }
}
