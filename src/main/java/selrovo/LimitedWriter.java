/*
 * Shifts offsets by delta in place in data, with no separate output buffer, when code is inserted
 * at or after where. Frame offsets are compared against where, and inclusive decides whether an
 * offset equal to where also moves. The offsets of uninitialized entries move whenever they are
 * not below where.
 */
package selrovo;

class LimitedWriter extends ByteCodeWriter
    {
        private static final long KEY = CachedBitKey.create(-5742589365224619758L, 6073357692429547646L, null).mix(245308915405727L);

        private int where;
        private boolean inclusive;
        private int delta;

        public LimitedWriter(CodeAttribute codeAttribute, int limit, int increment, boolean inclusive)
        {
            super((char) (int) ((KEY ^ 0x590dcef4ff3dL ^ 0x49f038edb80L) >>> 48),
                  (short) (int) ((KEY ^ 0x590dcef4ff3dL ^ 0x49f038edb80L) << 16 >>> 48),
                  (int) ((KEY ^ 0x590dcef4ff3dL ^ 0x49f038edb80L) << 32 >>> 32),
                  codeAttribute);

            where = limit;
            delta = increment;
            this.inclusive = inclusive;
        }

        @Override
        public int processOffset(int pos, int offset, int count, short k1, int k2, int k3)
        {
            Object[] guard = Attribute2.current();
            if (guard != null)
            {
                // When Attribute2.current() returns an array, nothing is shifted, and 1 or 0 is
                // returned according to inclusive.
                return inclusive ? 1 : 0;
            }
            // offsets past where are shifted; when inclusive, where itself too
            if (inclusive ? where <= offset : where < offset)
            {
                // The offset is stored four bytes before pos. For example, with where 10 and delta
                // 3, an offset of 12 becomes 15, and an offset of 10 becomes 13 only when
                // inclusive.
                ByteUtil.writeShort(offset + this.delta, data, pos - 4);
            }
            return super.processOffset(pos, offset, count, k1, k2, k3 & 0xFFFF);
        }

        @Override
        public void processUninitializedType(int pos, int newOffset)
        {
            if (where <= newOffset) {
                // The operand follows the one-byte tag, and inclusive plays no part here.
                ByteUtil.writeShort(newOffset + this.delta, data, pos + 1);
            }
        }
    }
