/*
 * Wraps a double and an int type tag as a visitable tree node; applyOperator combines it with a
 * NumericValue or LongValue through one of five operator codes and returns a new node, leaving
 * both operands unchanged.
 */
package selrovo;

public class NumericValue extends AbstractNode
{
	protected double value;
	protected int type;

	public NumericValue(double value, int type)
	{
		this.value = value;
		this.type = type;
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
	public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException
	{
		visitor.visitNumericValue(this);
	}

	/**
	 * LongValue is tested first. Any other node, including null, yields null.
	 */
	public AbstractNode applyOperator(int op, AbstractNode other)
	{
		if(other instanceof LongValue)
		{
			return combineWithValue(op, (LongValue)other);
		}
		else if(other instanceof NumericValue)
		{
			return combineWith(op, (NumericValue)other);
		}
		else
		{
			return null;
		}
	}

	private NumericValue combineWith(int op, NumericValue other)
	{
		// The result type is 405 when either side is 405, otherwise 404. For example, 404 with 405
		// gives 405, and 404 with 404 gives 404.
		return compute(op, value, other.value, ((type == 405 || other.type == 405) ? 405 : 404));
	}

	private NumericValue combineWithValue(int op, LongValue other)
	{
		// Against a LongValue, the result keeps this value's type tag.
		return compute(op, value, other.value, type);
	}

	private static NumericValue compute(int op, double left, double right, int type)
	{
		// a zero flag yields no result
		boolean noResult = checkFlagValue() == 0;
		double result;
		// An unknown operator code reaches the final null. Division follows double rules, so
		// dividing by zero gives infinity or NaN rather than an exception.
		switch(op)
		{
			case 37:
				result = left % right;
				if(noResult)
				{
					break;
				}
				return new NumericValue(result, type);
			case 43:
				result = left + right;
				if(noResult)
				{
					break;
				}
				return new NumericValue(result, type);
			case 45:
				result = left - right;
				if(noResult)
				{
					break;
				}
				return new NumericValue(result, type);
			case 42:
				result = left * right;
				if(noResult)
				{
					break;
				}
				return new NumericValue(result, type);
			case 47:
				result = left / right;
				if(noResult)
				{
					break;
				}
				return new NumericValue(result, type);
		}
		return null;
	}
	
}
