package selrovo;

class LimitedWriter extends ByteCodeWriter
    {
        private static final long KEY = CachedBitKey.create(-5742589365224619758L, 6073357692429547646L, null).mix(245308915405727L);

        private int threshold;
        private boolean enabled;
        private int offset;

        public LimitedWriter(CodeAttribute codeAttribute, int limit, int increment, boolean enabled)
        {
            super((char) (int) ((KEY ^ 0x590dcef4ff3dL ^ 0x49f038edb80L) >>> 48),
                  (short) (int) ((KEY ^ 0x590dcef4ff3dL ^ 0x49f038edb80L) << 16 >>> 48),
                  (int) ((KEY ^ 0x590dcef4ff3dL ^ 0x49f038edb80L) << 32 >>> 32),
                  codeAttribute);

            threshold = limit;
            offset = increment;
            this.enabled = enabled;
        }

        @Override
        public int processOffset(int pos, int count, int offset, short instruction, int start, int arg)
        {
            Object[] guard = Attribute2.current();
            if (guard != null)
            {
                return enabled ? 1 : 0;
            }
            // values past the threshold are shifted; when enabled, the threshold itself too
            if (enabled ? threshold <= count : threshold < count)
            {
                ByteUtil.writeShort(count + this.offset, data, pos - 4);
            }
            return super.processOffset(pos, count, offset, instruction, start, arg & 0xFFFF);
        }

        @Override
        public void processUninitializedType(int pos, int count)
        {
            if (threshold <= count) {
                ByteUtil.writeShort(count + this.offset, data, pos + 1);
            }
        }
    }
