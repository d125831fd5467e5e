package selrovo;

public class NumericValue extends AbstractNode
{
	protected double value;
	protected int type;

	public NumericValue(double d, int i)
	{
		value = d;
		type = i;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}
	
	public int getType()
	{
		return type;
	}
	
	@Override
	public String toString()
	{
		return Double.toString(value);
	}

	@Override
	public void accept(short sym_ID, EmptyVisitor e, long extra) throws VisitException
	{
		e.visitNumericValue(this);
	}

	/**
	 * Only LongValue and NumericValue operands combine; any other node gives null.
	 */
	public AbstractNode applyOperator(int t, AbstractNode n)
	{
		if(n instanceof LongValue)
		{
			return combineWithValue(t, (LongValue)n);
		}
		else if(n instanceof NumericValue)
		{
			return combineWith(t, (NumericValue)n);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The result takes 405 if either operand has it, otherwise 404; combineWithValue keeps this
	 * operand's type.
	 */
	private NumericValue combineWith(int t, NumericValue n)
	{
		return compute(t, value, n.value, ((type == 405 || n.type == 405) ? 405 : 404));
	}

	private NumericValue combineWithValue(int t, LongValue n)
	{
		return compute(t, value, n.value, type);
	}

	/**
	 * Double arithmetic never throws here: 1.0 / 0.0 is Infinity and 5.0 % 0.0 is NaN. Unlisted
	 * operator codes return null.
	 */
	private static NumericValue compute(int t, double l1, double l2, int type)
	{
		// a zero flag yields no result
		boolean b = checkFlagValue() == 0;
		double l;
		switch(t)
		{
			case 37:
				l = l1 % l2;
				if(b)
				{
					break;
				}
				return new NumericValue(l, type);
			case 43:
				l = l1 + l2;
				if(b)
				{
					break;
				}
				return new NumericValue(l, type);
			case 45:
				l = l1 - l2;
				if(b)
				{
					break;
				}
				return new NumericValue(l, type);
			case 42:
				l = l1 * l2;
				if(b)
				{
					break;
				}
				return new NumericValue(l, type);
			case 47:
				l = l1 / l2;
				if(b)
				{
					break;
				}
				return new NumericValue(l, type);
		}
		return null;
	}
	
}
