package LorbeVel;

		/**
		 * DATE_FORMAT(value, format) with MySQL-style % codes; a null or unparseable value or an
		 * empty format yields null.
		 */
		public class DateFormatFunction2 extends AbstractFunction
		{
			public DateFormatFunction2()
			{
				super("DATE_FORMAT", 12, 2, 2);
			}

			@Override
			public Object evaluate(AbstractContext context, Object[] args) throws Exception
			{
				checkArgs (args);

				if (isNullValue(args[0])) { return null; }

				String format = ArgUtil.asString(args[1], (String) null);
				if (StringUtils.isNullOrEmpty(format)) { return null; }

				Object value = args[0];
				DateTimeValue dt = null;

				if (value instanceof String)
				{
					// Unparseable strings give null rather than an error.
					try { dt = DateTimeValue.parse((String)value); } catch (Exception ignore) {}
				}
				else if (value instanceof DateTimeValue)
				{
					dt = (DateTimeValue)value;
				}

				if (dt == null) { return null; }

				StringBuilder sb = new StringBuilder();
				boolean nextIsSpecial = false;
				for (int i = 0; i < format.length(); i++)
				{
					char fc = format.charAt(i);
					// "%%" writes one percent sign; a trailing lone "%" is dropped.
					if (fc == '%' && !nextIsSpecial)
					{
						nextIsSpecial = true;
					}
					else
					{
						if (nextIsSpecial)
						{
							switch (fc)
							{
								case 'Y': {sb.append(dt.format("yyyy")); break;}
								case 'y': {sb.append(dt.format("yy")); break;}
								case 'm': {sb.append(dt.format("MM")); break;}
								case 'c': {sb.append(dt.getMonth()); break;}
								case 'd': {sb.append(dt.format("dd")); break;}
								case 'e': {sb.append(dt.getDay()); break;}
								// Day of year padded to three digits, e.g. 5 gives "005".
								case 'j': {sb.append(String.format("%03d", dt.getDayOfYear()));break;}
								case 'H': {sb.append(dt.format("HH")); break;}
								case 'k': {sb.append(dt.getHour()); break;}
								case 'h': {sb.append(dt.format("hh")); break;}
								case 'I': {sb.append(dt.format("hh"));break;}
								case 'l': {sb.append(dt.format("h"));break;}
								case 'i': {sb.append(dt.format("mm")); break;}
								case 's': {sb.append(dt.format("ss")); break;}
								case 'S': {sb.append(dt.format("ss")); break;}
								// Nanoseconds shown as microseconds, e.g. 123456789 gives
								// "123456".
								case 'f': {sb.append(String.format("%06d", dt.getNanosecond()/1000));break;}
								case 'p': {sb.append((dt.getHour() >= 12)? "PM": "AM"); break;}
								case 'w': {sb.append(dt.getDayOfWeek()); break;}
								case 'W': {sb.append(dt.format("dddd"));break;}
								case 'b': {sb.append(dt.format("MMM")); break;}
								case 'M': {throw ErrorMessages4.createError("Function", ErrorMessages4.format ("The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] {"%M"}), new Object[0]);}
								case 'a': {sb.append(dt.format("ddd")); break;}
								case 'D': {throw ErrorMessages4.createError("Function", ErrorMessages4.format ("The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] {"%D"}), new Object[0]);}
								case 'X': {int[] pyear = new int[1]; WeekCalculator.weekOfYear (dt.getYear(), dt.getMonth(), dt.getDay(), 6, pyear); sb.append(String.format("%04d", pyear[0]));break;}
								case 'x': {throw ErrorMessages4.createError("Function", ErrorMessages4.format ("The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] {"%x"}), new Object[0]);}
								case 'v': {throw ErrorMessages4.createError("Function", ErrorMessages4.format ("The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] {"%v"}), new Object[0]);}
								case 'V': {sb.append(String.format("%02d", dt.getWeekOfYear())); break;}
								case 'U': {int week = WeekCalculator.weekOfYear (dt.getYear(), dt.getMonth(), dt.getDay(), 4, null); sb.append(String.format("%02d", week)); break;}
								case 'u': {throw ErrorMessages4.createError("Function", ErrorMessages4.format ("The format '{0}' in DATE_FORMAT function is not yet supported.", new Object[] {"%u"}), new Object[0]);}
								case 'r': {sb.append(dt.format("hh:mm:ss a")); break;}
								case 'T': {sb.append(dt.format("HH:mm:ss")); break;}
								case '%': {sb.append("%"); break;}
								// Unknown codes emit the letter without the percent sign.
								default:  {sb.append(fc);}
							}
							nextIsSpecial = false;
						}
						else
						{
							sb.append(fc);
						}
					}
				}

				return sb.toString();
			}

			public static class WeekCalculator
			{
				/**
				 * Mode bits: 1 selects the day a week starts on, 2 lets week 0 roll into the
				 * previous year's last week, 4 changes the rule for when the first days count as
				 * week 1. pYear, if given, receives the year the week belongs to.
				 */
				public static int weekOfYear(int year, int month, int day, int mode, int[] pYear)
				{
					boolean includeSunday = (mode & 1) != 0;
					boolean includeSaturday = (mode & 2) != 0;
					boolean exclude1251 = (mode & 4) != 0;
					long d = daysSinceEpoch(year, month, day);
					long beginOfYear = daysSinceEpoch(year, 1, 1);
					int day_1 = dayOfWeek(beginOfYear, !includeSunday);

					if (month == 1 && day <= 7 - day_1)
					{
						if (!includeSaturday && (((exclude1251)  && (day_1 != 0)) ||  (!exclude1251 && (day_1 >= 4))) )
						{
					        if(pYear != null){pYear[0] = year;}
							return 0;
						}
						includeSaturday = true;

						// Days in the first partial week are counted against the previous year.
						beginOfYear = beginOfYear - daysInYear(--year);
						day_1		= (371 + day_1 - daysInYear(year)) % 7;
					}

					long weeks;
					if (((exclude1251)  && (day_1 != 0)) || (!exclude1251 && (day_1 >= 4)) )
					{
						weeks = (d - (beginOfYear + (7 - day_1))) ;
					}
					else
					{
						weeks = (d - (beginOfYear - day_1));
					}

					// Days in the last few days of the year may belong to week 1 of the next year.
					if (includeSaturday && weeks >= 364)
					{
						day_1 = (day_1 + daysInYear(year)) % 7;
						if (((!exclude1251 && (day_1 < 4)) || (exclude1251 && (day_1 == 0)) ))
						{
					        if(pYear != null){pYear[0] = ++year;}
							return 1;
						}
					}

			        if(pYear != null){pYear[0] = year;}
					return (int)((weeks / 7) + 1);
				}

				/**
				 * Year 0 is treated as non-leap.
				 */
				private static int daysInYear(int year) {
					if (year == 0){return 365;}
					return ((((year & 3) == 0) &&
					         (year % 100 != 0 ||
					          (year % 400 == 0
					           && year != 0))) ?
					        366 : 365);
				}

				private static long daysSinceEpoch(int p2Year, int p3Month, int p4Day) {
					if (p2Year == 0 && p3Month == 0) {
						return 0;
					}
					// Day count using 31-day months, corrected for shorter months and leap days;
					// an all-zero date gives 0.
					long d = 365L * p2Year
					       + 31L * (p3Month - 1) + p4Day;
					if (p3Month <= 2) {
						p2Year--;
					} else {
						d -= (p3Month * 4L + 23) / 10;
					}
					return d
					       + ((p2Year / 4) - (((p2Year / 100) + 1) * 3) / 4);
				}

				private static int dayOfWeek(long days, boolean includeSunday)
				{
					// Example: with includeSunday true, days 2 gives (2+5+1)%7 = 1.
					return (int)((days + 5 + ((includeSunday)? 1:0)) % 7);
				}
			}
		}
