/*
 * Shared lookup data for styled attributes: a set of named int positions and a set of int arrays
 * of attribute ids, with no methods and no instance state. The int constants range from 0 to 73,
 * and the arrays hold ordered id lists that such positions can index. Nothing in this class ties a
 * given constant to a given array. Whatever code pairs them must be kept in step when either side
 * changes. Callers reach every field through the class name, since the class is abstract and
 * cannot be created with new.
 */
package app.resources;

// Attribute index constants and attribute id arrays for styled resources.
abstract public class ResourceIds {
	/**
	 * Each of these is a static final int with a constant initializer, so Java treats it as a
	 * constant variable. The compiler copies its value into every class that reads it, and reading
	 * it does not trigger initialization of this class. Changing a value therefore only takes
	 * effect in callers that are recompiled against the new one; an old compiled caller keeps
	 * using the old number.
	 */
	static final public int resIndexA0 = 15;
	static final public int resIndexA1 = 37;
	static final public int resIndexA4 = 7;
	static final public int resIndexA7 = 4;
	static final public int resIndexA8 = 56;
	static final public int resIndexB0 = 16;
	static final public int resIndexB1 = 39;
	/**
	 * Many constants share small values. resIndexB3, resIndexC2, resIndexE6, resIndexF2,
	 * resIndexF4 and others are all 0. A value is only a position, so two names with the same
	 * number are interchangeable only if both are applied to the same array. Picking a constant by
	 * its number alone can read the wrong entry.
	 */
	static final public int resIndexB3 = 0;
	static final public int resIndexB4 = 8;
	static final public int resIndexB7 = 5;
	static final public int resIndexB8 = 57;
	static final public int resIndexC0 = 17;
	static final public int resIndexC1 = 40;
	static final public int resIndexC2 = 0;
	static final public int resIndexC3 = 1;
	/**
	 * resIndexC4 is 9. After resIndexF4 restarts the run at 0, resIndexJ4 is 4 and the next
	 * letter, resIndexK4, is 6. Neighbouring names therefore do not promise neighbouring
	 * positions, and a new constant cannot be derived by adding one to the name before it.
	 */
	static final public int resIndexC4 = 9;
	static final public int resIndexC7 = 6;
	static final public int resIndexC8 = 58;
	static final public int resIndexD0 = 18;
	static final public int resIndexD1 = 41;
	static final public int resIndexD2 = 1;
	static final public int resIndexD3 = 2;
	static final public int resIndexD7 = 7;
	static final public int resIndexD8 = 59;
	static final public int resIndexE0 = 19;
	static final public int resIndexE3 = 3;
	static final public int resIndexE6 = 0;
	static final public int resIndexE7 = 8;
	static final public int resIndexE8 = 60;
	static final public int resIndexF0 = 20;
	static final public int resIndexF2 = 0;
	static final public int resIndexF3 = 4;
	static final public int resIndexF4 = 0;
	static final public int resIndexF6 = 1;
	static final public int resIndexF7 = 9;
	/**
	 * resIndexF8 is 61 and resIndexG8 is 64. No constant in this class holds 62 or 63, so those
	 * two positions, if some array has them, have no name here. A caller that needs one of them
	 * must add a constant rather than assume the next name covers it.
	 */
	static final public int resIndexF8 = 61;
	/**
	 * resIndexG through resIndexZ run without gaps from 0 to 19, one step per letter. Here, and
	 * unlike the suffixed runs, the letter order does match the position order. Inserting a name
	 * in the middle would force every later letter to move up by one.
	 */
	static final public int resIndexG = 0;
	static final public int resIndexG0 = 21;
	static final public int resIndexG2 = 1;
	static final public int resIndexG3 = 5;
	static final public int resIndexG4 = 1;
	static final public int resIndexG5 = 0;
	static final public int resIndexG6 = 2;
	/**
	 * resIndexA7 through resIndexZ7 climb by one from 4 to 29. The run starts at 4, not 0, so
	 * positions 0 to 3 in that sequence carry no letter name. Elsewhere resIndexLu7, resIndexLw7,
	 * resIndexLg7 and resIndexLz7 reuse 0 to 3, and those belong to separate runs.
	 */
	static final public int resIndexG7 = 10;
	static final public int resIndexG8 = 64;
	static final public int resIndexH = 1;
	static final public int resIndexH0 = 23;
	static final public int resIndexH1 = 0;
	static final public int resIndexH2 = 2;
	static final public int resIndexH3 = 6;
	static final public int resIndexH4 = 2;
	static final public int resIndexH6 = 3;
	static final public int resIndexH7 = 11;
	static final public int resIndexH8 = 65;
	static final public int resIndexI = 2;
	static final public int resIndexI1 = 1;
	static final public int resIndexI2 = 3;
	static final public int resIndexI4 = 3;
	static final public int resIndexI6 = 4;
	/**
	 * resIndexI8 is 66 and resIndexP8, further down, is 73. 73 is the largest value any constant
	 * in this class holds, so whatever array these positions address must have at least 74
	 * entries. Using resIndexP8 with attrSetD, which has 22 entries, would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static final public int resIndexI7 = 12;
	static final public int resIndexI8 = 66;
	static final public int resIndexJ = 3;
	static final public int resIndexJ2 = 4;
	static final public int resIndexJ3 = 0;
	static final public int resIndexJ4 = 4;
	static final public int resIndexJ6 = 5;
	static final public int resIndexJ7 = 13;
	static final public int resIndexJ8 = 67;
	static final public int resIndexK = 4;
	static final public int resIndexK1 = 0;
	static final public int resIndexK2 = 5;
	static final public int resIndexK3 = 1;
	static final public int resIndexK4 = 6;
	static final public int resIndexK5 = 0;
	static final public int resIndexK6 = 6;
	static final public int resIndexK7 = 14;
	static final public int resIndexK8 = 68;
	static final public int resIndexL = 5;
	static final public int resIndexL1 = 1;
	static final public int resIndexL2 = 6;
	static final public int resIndexL3 = 2;
	static final public int resIndexL4 = 7;
	static final public int resIndexL6 = 7;
	static final public int resIndexL7 = 15;
	static final public int resIndexL8 = 69;
	static final public int resIndexM = 6;
	static final public int resIndexM0 = 0;
	static final public int resIndexM1 = 2;
	static final public int resIndexM2 = 7;
	static final public int resIndexM3 = 3;
	static final public int resIndexM4 = 8;
	static final public int resIndexM6 = 8;
	static final public int resIndexM7 = 16;
	static final public int resIndexM8 = 70;
	static final public int resIndexN = 7;
	static final public int resIndexN2 = 8;
	static final public int resIndexN3 = 4;
	static final public int resIndexN4 = 9;
	static final public int resIndexN5 = 0;
	static final public int resIndexN6 = 9;
	static final public int resIndexN7 = 17;
	static final public int resIndexN8 = 71;
	static final public int resIndexO = 8;
	static final public int resIndexO1 = 0;
	static final public int resIndexO2 = 9;
	static final public int resIndexO3 = 5;
	static final public int resIndexO4 = 10;
	static final public int resIndexO6 = 10;
	static final public int resIndexO7 = 18;
	static final public int resIndexO8 = 72;
	static final public int resIndexP = 9;
	static final public int resIndexP0 = 0;
	static final public int resIndexP1 = 1;
	static final public int resIndexP2 = 10;
	static final public int resIndexP3 = 6;
	static final public int resIndexP6 = 11;
	static final public int resIndexP7 = 19;
	static final public int resIndexP8 = 73;
	static final public int resIndexQ = 10;
	static final public int resIndexQ0 = 1;
	static final public int resIndexQ1 = 2;
	static final public int resIndexQ2 = 11;
	static final public int resIndexQ3 = 7;
	static final public int resIndexQ6 = 12;
	static final public int resIndexQ7 = 20;
	static final public int resIndexR = 11;
	static final public int resIndexR0 = 2;
	static final public int resIndexR1 = 3;
	static final public int resIndexR2 = 12;
	static final public int resIndexR3 = 8;
	static final public int resIndexR5 = 0;
	static final public int resIndexR6 = 13;
	static final public int resIndexR7 = 21;
	/**
	 * resIndexR8 is 0 and resIndexS8 is 1, although resIndexP8 just above is 73. Values are not
	 * ordered by name, so a sort or scan of the fields by name does not give a sort by position.
	 * Check the number, not the name, when looking for the entry at a given position.
	 */
	static final public int resIndexR8 = 0;
	static final public int resIndexS = 12;
	static final public int resIndexS0 = 3;
	static final public int resIndexS1 = 4;
	static final public int resIndexS2 = 15;
	static final public int resIndexS3 = 9;
	static final public int resIndexS4 = 0;
	static final public int resIndexS5 = 1;
	static final public int resIndexS6 = 14;
	/**
	 * resIndexS7 is 22, and resIndexLa7 further down is also 22. Equal values occur even among
	 * names that end in the same digit, so the suffix alone does not tell which array or which
	 * position a constant addresses.
	 */
	static final public int resIndexS7 = 22;
	static final public int resIndexS8 = 1;
	static final public int resIndexT = 13;
	static final public int resIndexT0 = 4;
	static final public int resIndexT1 = 5;
	static final public int resIndexT2 = 16;
	static final public int resIndexT3 = 10;
	static final public int resIndexT4 = 1;
	static final public int resIndexT5 = 2;
	static final public int resIndexT6 = 15;
	static final public int resIndexT7 = 23;
	static final public int resIndexT8 = 2;
	static final public int resIndexU = 14;
	static final public int resIndexU0 = 5;
	static final public int resIndexU1 = 6;
	static final public int resIndexU3 = 11;
	static final public int resIndexU5 = 3;
	static final public int resIndexU6 = 16;
	static final public int resIndexU7 = 24;
	static final public int resIndexV = 15;
	static final public int resIndexV0 = 6;
	static final public int resIndexV1 = 7;
	static final public int resIndexV2 = 0;
	static final public int resIndexV3 = 12;
	static final public int resIndexV4 = 0;
	static final public int resIndexV5 = 4;
	static final public int resIndexV6 = 17;
	static final public int resIndexV7 = 25;
	static final public int resIndexW = 16;
	static final public int resIndexW0 = 7;
	static final public int resIndexW1 = 8;
	static final public int resIndexW3 = 13;
	static final public int resIndexW4 = 1;
	static final public int resIndexW5 = 5;
	static final public int resIndexW6 = 18;
	static final public int resIndexW7 = 26;
	static final public int resIndexX = 17;
	static final public int resIndexX0 = 8;
	static final public int resIndexX1 = 9;
	static final public int resIndexX3 = 14;
	static final public int resIndexX5 = 6;
	static final public int resIndexX6 = 19;
	static final public int resIndexX7 = 27;
	static final public int resIndexY = 18;
	static final public int resIndexY0 = 9;
	static final public int resIndexY1 = 10;
	static final public int resIndexY3 = 15;
	static final public int resIndexY5 = 7;
	static final public int resIndexY6 = 20;
	static final public int resIndexY7 = 28;
	static final public int resIndexZ = 19;
	static final public int resIndexZ0 = 10;
	static final public int resIndexZ1 = 11;
	static final public int resIndexZ3 = 16;
	static final public int resIndexZ4 = 0;
	static final public int resIndexZ5 = 8;
	static final public int resIndexZ6 = 21;
	static final public int resIndexZ7 = 29;
	/**
	 * resIndexLa0 is 20 while resIndexF0 is also 20, and resIndexLb0 matches resIndexG0 at 21.
	 * Runs under the two prefixes overlap in value, which is consistent with them indexing
	 * different arrays. Two constants holding equal numbers are not evidence that they name the
	 * same attribute.
	 */
	static final public int resIndexLa0 = 20;
	static final public int resIndexLa1 = 11;
	static final public int resIndexLa2 = 12;
	static final public int resIndexLa3 = 0;
	static final public int resIndexLa4 = 19;
	static final public int resIndexLa5 = 1;
	static final public int resIndexLa6 = 9;
	static final public int resIndexLa7 = 22;
	/**
	 * resIndexLa8 through resIndexLz8 rise by one from 30 to 55, and resIndexA8 continues at 56
	 * through resIndexF8 at 61. Taken together with resIndexR8 at 0, resIndexS8 at 1 and
	 * resIndexT8 at 2, the names ending in 8 span 0 to 73 with the gap at 62 and 63 noted above.
	 */
	static final public int resIndexLa8 = 30;
	static final public int resIndexLb0 = 21;
	static final public int resIndexLb1 = 12;
	static final public int resIndexLb2 = 13;
	static final public int resIndexLb3 = 1;
	static final public int resIndexLb4 = 20;
	static final public int resIndexLb5 = 2;
	static final public int resIndexLb7 = 23;
	static final public int resIndexLb8 = 31;
	static final public int resIndexLc0 = 22;
	static final public int resIndexLc1 = 13;
	static final public int resIndexLc2 = 14;
	static final public int resIndexLc3 = 2;
	static final public int resIndexLc4 = 21;
	static final public int resIndexLc7 = 24;
	static final public int resIndexLc8 = 32;
	static final public int resIndexLd0 = 23;
	static final public int resIndexLd1 = 14;
	static final public int resIndexLd2 = 15;
	static final public int resIndexLd5 = 0;
	static final public int resIndexLd6 = 2;
	/**
	 * resIndexLd7 is 25, the same as resIndexV7. resIndexLe7 at 26 likewise matches resIndexW7. As
	 * with the other overlapping runs, each value is meaningful only against the array it was
	 * computed for.
	 */
	static final public int resIndexLd7 = 25;
	static final public int resIndexLd8 = 33;
	static final public int resIndexLe0 = 24;
	static final public int resIndexLe1 = 15;
	static final public int resIndexLe2 = 16;
	static final public int resIndexLe4 = 0;
	static final public int resIndexLe5 = 1;
	static final public int resIndexLe6 = 3;
	static final public int resIndexLe7 = 26;
	static final public int resIndexLe8 = 34;
	static final public int resIndexLf0 = 25;
	static final public int resIndexLf1 = 16;
	static final public int resIndexLf2 = 17;
	static final public int resIndexLf4 = 1;
	static final public int resIndexLf5 = 2;
	static final public int resIndexLf6 = 4;
	static final public int resIndexLf8 = 35;
	static final public int resIndexLg0 = 26;
	static final public int resIndexLg1 = 17;
	static final public int resIndexLg2 = 18;
	static final public int resIndexLg4 = 2;
	static final public int resIndexLg6 = 5;
	/**
	 * resIndexLg7 restarts at 0, and resIndexLh7, resIndexLi7 and resIndexLj7 follow at 1, 2 and
	 * 3. The run then skips 11 and 13: resIndexLq7 is 10, resIndexLr7 is 12 and resIndexLs7 is 14.
	 */
	static final public int resIndexLg7 = 0;
	static final public int resIndexLg8 = 36;
	static final public int resIndexLh1 = 18;
	static final public int resIndexLh2 = 19;
	static final public int resIndexLh4 = 3;
	static final public int resIndexLh6 = 6;
	static final public int resIndexLh7 = 1;
	static final public int resIndexLh8 = 37;
	static final public int resIndexLi1 = 19;
	static final public int resIndexLi2 = 20;
	static final public int resIndexLi5 = 0;
	static final public int resIndexLi7 = 2;
	static final public int resIndexLi8 = 38;
	static final public int resIndexLj1 = 20;
	static final public int resIndexLj2 = 21;
	static final public int resIndexLj4 = 1;
	static final public int resIndexLj5 = 1;
	static final public int resIndexLj7 = 3;
	static final public int resIndexLj8 = 39;
	static final public int resIndexLk1 = 21;
	static final public int resIndexLk2 = 22;
	static final public int resIndexLk4 = 2;
	static final public int resIndexLk5 = 2;
	static final public int resIndexLk7 = 4;
	static final public int resIndexLk8 = 40;
	/**
	 * resIndexLl through resIndexLt hold 0 to 8 in letter order. resIndexLw, resIndexLx and
	 * resIndexLy start again at 0, 1 and 2, so the two short runs overlap in value.
	 */
	static final public int resIndexLl = 0;
	static final public int resIndexLl0 = 0;
	static final public int resIndexLl1 = 22;
	static final public int resIndexLl2 = 23;
	static final public int resIndexLl4 = 3;
	static final public int resIndexLl5 = 3;
	static final public int resIndexLl6 = 0;
	static final public int resIndexLl7 = 5;
	static final public int resIndexLl8 = 41;
	static final public int resIndexLm = 1;
	static final public int resIndexLm0 = 1;
	static final public int resIndexLm1 = 23;
	static final public int resIndexLm4 = 4;
	static final public int resIndexLm5 = 4;
	static final public int resIndexLm6 = 1;
	static final public int resIndexLm7 = 6;
	static final public int resIndexLm8 = 42;
	static final public int resIndexLn = 2;
	static final public int resIndexLn0 = 2;
	static final public int resIndexLn1 = 24;
	static final public int resIndexLn2 = 0;
	static final public int resIndexLn4 = 5;
	static final public int resIndexLn6 = 2;
	static final public int resIndexLn7 = 7;
	static final public int resIndexLn8 = 43;
	static final public int resIndexLo = 3;
	static final public int resIndexLo0 = 3;
	static final public int resIndexLo1 = 25;
	static final public int resIndexLo2 = 1;
	/**
	 * resIndexLn4 is 5 and resIndexLo4 is 7, so 6 is skipped in this run. resIndexLz4 holds 6, and
	 * resIndexK4 does too. The skip means a position that exists in some array has no constant
	 * under this run's names.
	 */
	static final public int resIndexLo4 = 7;
	static final public int resIndexLo6 = 3;
	static final public int resIndexLo7 = 8;
	static final public int resIndexLo8 = 44;
	static final public int resIndexLp = 4;
	static final public int resIndexLp0 = 4;
	static final public int resIndexLp1 = 26;
	static final public int resIndexLp4 = 8;
	static final public int resIndexLp6 = 4;
	static final public int resIndexLp7 = 9;
	static final public int resIndexLp8 = 45;
	static final public int resIndexLq = 5;
	static final public int resIndexLq0 = 5;
	static final public int resIndexLq1 = 27;
	static final public int resIndexLq4 = 9;
	static final public int resIndexLq6 = 5;
	static final public int resIndexLq7 = 10;
	static final public int resIndexLq8 = 46;
	static final public int resIndexLr = 6;
	static final public int resIndexLr0 = 6;
	static final public int resIndexLr1 = 28;
	static final public int resIndexLr4 = 10;
	static final public int resIndexLr6 = 6;
	static final public int resIndexLr7 = 12;
	static final public int resIndexLr8 = 47;
	static final public int resIndexLs = 7;
	static final public int resIndexLs0 = 7;
	static final public int resIndexLs1 = 29;
	static final public int resIndexLs6 = 7;
	static final public int resIndexLs7 = 14;
	static final public int resIndexLs8 = 48;
	static final public int resIndexLt = 8;
	static final public int resIndexLt0 = 8;
	static final public int resIndexLt1 = 30;
	static final public int resIndexLt4 = 0;
	static final public int resIndexLt6 = 8;
	static final public int resIndexLt8 = 49;
	static final public int resIndexLu0 = 9;
	static final public int resIndexLu1 = 31;
	static final public int resIndexLu3 = 0;
	static final public int resIndexLu4 = 1;
	static final public int resIndexLu6 = 9;
	static final public int resIndexLu7 = 0;
	static final public int resIndexLu8 = 50;
	static final public int resIndexLv0 = 10;
	static final public int resIndexLv1 = 32;
	static final public int resIndexLv3 = 1;
	static final public int resIndexLv4 = 2;
	static final public int resIndexLv8 = 51;
	static final public int resIndexLw = 0;
	static final public int resIndexLw0 = 11;
	static final public int resIndexLw1 = 33;
	static final public int resIndexLw3 = 2;
	static final public int resIndexLw4 = 3;
	static final public int resIndexLw7 = 0;
	static final public int resIndexLw8 = 52;
	static final public int resIndexLx = 1;
	static final public int resIndexLx0 = 12;
	static final public int resIndexLx1 = 34;
	static final public int resIndexLx3 = 3;
	static final public int resIndexLx4 = 4;
	static final public int resIndexLx7 = 1;
	static final public int resIndexLx8 = 53;
	static final public int resIndexLy = 2;
	static final public int resIndexLy0 = 13;
	static final public int resIndexLy1 = 35;
	static final public int resIndexLy3 = 4;
	static final public int resIndexLy4 = 5;
	static final public int resIndexLy7 = 2;
	static final public int resIndexLy8 = 54;
	static final public int resIndexLz0 = 14;
	static final public int resIndexLz1 = 36;
	static final public int resIndexLz4 = 6;
	static final public int resIndexLz7 = 3;
	static final public int resIndexLz8 = 55;
	/**
	 * Every array below is created when the class is initialized, which happens on the first read
	 * of any array field. Each initializer builds a new int array, so two fields never share one
	 * object, even when their contents match. Each non-empty array lists its values in strictly
	 * ascending order, with the values near 16.84 million ahead of those near 2.13 billion. An
	 * entry added out of order breaks that ordering.
	 */
	static final public int[] attrSetA = {16843033, 2130969744, 2130969913, 2130969914};
	static final public int[] attrSetB = {16843074, 2130969906, 2130969907, 2130969908};
	static final public int[] attrSetC = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	/**
	 * attrSetD has 22 entries, so its valid positions run from 0 to 21. Adding an entry at
	 * position k moves every later entry up by one, and any constant used as a position into this
	 * array at or past k must change to match. Forgetting this silently reads a neighbouring id
	 * instead of throwing.
	 */
	static final public int[] attrSetD = {16842804, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692,
			2130969085, 2130969086, 2130969087, 2130969088, 2130969090, 2130969091, 2130969092, 2130969093, 2130969109,
			2130969166, 2130969204, 2130969213, 2130969320, 2130969409, 2130969821, 2130969876};
	/**
	 * attrSetE holds 127 entries, positions 0 to 126. It is the longest array here, and it is the
	 * only array in this class long enough to be indexed by every constant value from 0 to 73 with
	 * room to spare. Its smallest large value, 2130968578, is the smallest of that range anywhere
	 * in this class.
	 */
	static final public int[] attrSetE = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581,
			2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590,
			2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
			2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
			2130968610, 2130968615, 2130968661, 2130968662, 2130968663, 2130968664, 2130968686, 2130968746, 2130968766,
			2130968767, 2130968768, 2130968769, 2130968770, 2130968779, 2130968780, 2130968807, 2130968818, 2130968879,
			2130968880, 2130968881, 2130968883, 2130968884, 2130968885, 2130968886, 2130968911, 2130968913, 2130968935,
			2130968980, 2130969066, 2130969067, 2130969068, 2130969075, 2130969080, 2130969098, 2130969099, 2130969102,
			2130969103, 2130969104, 2130969243, 2130969261, 2130969412, 2130969413, 2130969414, 2130969415, 2130969418,
			2130969419, 2130969420, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969587,
			2130969588, 2130969589, 2130969612, 2130969614, 2130969628, 2130969630, 2130969631, 2130969632, 2130969664,
			2130969665, 2130969666, 2130969667, 2130969723, 2130969724, 2130969786, 2130969844, 2130969846, 2130969847,
			2130969848, 2130969850, 2130969851, 2130969852, 2130969853, 2130969864, 2130969865, 2130969933, 2130969934,
			2130969936, 2130969937, 2130969979, 2130969994, 2130969995, 2130969996, 2130969997, 2130969998, 2130969999,
			2130970000, 2130970001, 2130970002, 2130970003};
	static final public int[] attrSetF = {2130968684, 2130968697, 2130968707, 2130968708, 2130968709, 2130968710,
			2130968711, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720,
			2130968721, 2130968722, 2130968723, 2130969245, 2130969246, 2130969319, 2130969485, 2130969490, 2130969566,
			2130969568, 2130969977, 2130969978};
	/**
	 * attrSetU2 holds one value, which is also the first entry of attrSetB2. The two are separate
	 * arrays. A change to one does not carry over to the other, and comparing them with == gives
	 * false even where the contents agree.
	 */
	static final public int[] attrSetU2 = {2130968730};
	static final public int[] attrSetW2 = {2130969301, 2130969410};
	static final public int[] attrSetX2 = {2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
			2130969211};
	static final public int[] attrSetY2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969203, 2130969212,
			2130969213, 2130969214, 2130969968};
	static final public int[] attrSetZ2 = {16843017, 16843264, 2130969217};
	static final public int[] attrSetA2 = {2130968869, 2130969105, 2130969144, 2130969145, 2130969233, 2130969692,
			2130969705};
	static final public int[] attrSetB2 = {2130968730, 2130968731};
	static final public int[] attrSetE2 = {16842766, 2130968705, 2130968706, 2130968745, 2130969105, 2130969122,
			2130969159, 2130969160, 2130969233, 2130969247, 2130969487, 2130969619, 2130969646, 2130969671, 2130969679,
			2130969692, 2130969971};
	static final public int[] attrSetA3 = {16843296, 16843916, 2130969097, 2130969709, 2130969710, 2130969711,
			2130969712};
	static final public int[] attrSetI3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968705,
			2130968706, 2130968989, 2130969105, 2130969248, 2130969250, 2130969251, 2130969252, 2130969254, 2130969255,
			2130969646, 2130969671, 2130969679, 2130969766, 2130969767, 2130969931};
	static final public int[] attrSetI0 = {2130968667};
	static final public int[] attrSetJ0 = {2130969627, 2130969682};
	static final public int[] attrSetK0 = {16843071, 16843072, 2130968783, 2130968784, 2130968785, 2130968787,
			2130968788, 2130968789, 2130968971, 2130968972, 2130968974, 2130968975, 2130968977};
	static final public int[] attrSetL0 = {2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796,
			2130968797, 2130968798, 2130968799, 2130968800, 2130968801};
	static final public int[] attrSetN0 = {16843016, 2130968804, 2130968805, 2130968806};
	static final public int[] attrSetO0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
			2130968810, 2130968811, 2130968815, 2130968816, 2130968819, 2130968820, 2130968821, 2130968823, 2130968824,
			2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968834, 2130968835, 2130968836, 2130968838,
			2130968859, 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130969122, 2130969233,
			2130969249, 2130969253, 2130969646, 2130969671, 2130969679, 2130969692, 2130969866, 2130969881};
	static final public int[] attrSetE1 = {2130968809, 2130968830, 2130968831, 2130968832, 2130969668, 2130969714,
			2130969715};
	static final public int[] attrSetF1 = {2130969269, 2130969271, 2130969272};
	static final public int[] attrSetG1 = {2130968855, 2130968858};
	static final public int[] attrSetJ1 = {2130968856, 2130969463, 2130969669};
	static final public int[] attrSetN1 = {2130968870, 2130968871, 2130968872, 2130968978, 2130969136, 2130969137,
			2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969151, 2130969215, 2130969489,
			2130969653, 2130969655, 2130969765, 2130969916, 2130969918, 2130969919, 2130969926, 2130969929, 2130969932};
	static final public int[] attrSetm2 = {2130969330, 2130969331};
	static final public int[] attrSetp2 = {16843173, 16843551, 16844359, 2130968668, 2130969315};
	static final public int[] attrSetq2 = {16843015, 2130968771, 2130968781, 2130968782};
	/**
	 * attrSetr2 has 124 entries, positions 0 to 123. attrSets2 and attrSetu2 below repeat long
	 * stretches of it, but each adds or drops values at different points. The same id can
	 * therefore sit at a different position in each of the three, and a position taken from one
	 * cannot be reused for another.
	 */
	static final public int[] attrSetr2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
			16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968671, 2130968674, 2130968727, 2130968728, 2130968729, 2130968803, 2130968960, 2130968961, 2130969084,
			2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192,
			2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
			2130969223, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339,
			2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348,
			2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357,
			2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366,
			2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375,
			2130969376, 2130969377, 2130969379, 2130969380, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388,
			2130969389, 2130969390, 2130969393, 2130969404, 2130969550, 2130969551, 2130969595, 2130969602, 2130969610,
			2130969622, 2130969623, 2130969624, 2130969959, 2130969961, 2130969963, 2130969985};
	static final public int[] attrSets2 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
			16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
			16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968727, 2130968728,
			2130968729, 2130968803, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968957, 2130968960,
			2130968961, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191,
			2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199, 2130969200, 2130969201,
			2130969202, 2130969223, 2130969323, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337,
			2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346,
			2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355,
			2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364,
			2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
			2130969374, 2130969375, 2130969376, 2130969377, 2130969379, 2130969380, 2130969384, 2130969385, 2130969386,
			2130969387, 2130969388, 2130969389, 2130969390, 2130969393, 2130969398, 2130969404};
	static final public int[] attrSett2 = {2130968963, 2130969606};
	static final public int[] attrSetu2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
			16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
			16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
			16843770, 16843840, 2130968671, 2130968674, 2130968727, 2130968728, 2130968729, 2130968803, 2130968956,
			2130968960, 2130968961, 2130969065, 2130969084, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
			2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198,
			2130969199, 2130969200, 2130969201, 2130969202, 2130969223, 2130969332, 2130969333, 2130969334, 2130969335,
			2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
			2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969351, 2130969352, 2130969353, 2130969354,
			2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363,
			2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372,
			2130969374, 2130969375, 2130969376, 2130969377, 2130969379, 2130969380, 2130969384, 2130969385, 2130969386,
			2130969387, 2130969388, 2130969389, 2130969390, 2130969393, 2130969404, 2130969550, 2130969551, 2130969595,
			2130969602, 2130969610, 2130969624, 2130969961, 2130969963};
	static final public int[] attrSetv2 = {2130969314, 2130969763};
	static final public int[] attrSetw2 = {16842931, 2130969327, 2130969328, 2130969329, 2130969378, 2130969391,
			2130969392};
	static final public int[] attrSetx2 = {2130968683, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047,
			2130969048, 2130969050, 2130969051, 2130969052, 2130969497};
	static final public int[] attrSety2 = {2130968680, 2130968681, 2130968724, 2130968878, 2130969089, 2130969219,
			2130969722, 2130969887};
	static final public int[] attrSetz2 = {2130969105};
	/**
	 * attrSete3 is attrSetd3 without its middle value. The shared value 16842961 sits at position
	 * 2 in attrSetd3 but at position 1 in attrSete3. This is the smallest example here of why
	 * positions must be computed per array.
	 */
	static final public int[] attrSetd3 = {16842755, 16842960, 16842961};
	static final public int[] attrSete3 = {16842755, 16842961};
	static final public int[] attrSetf3 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
			16843275, 16844048, 16844049, 16844050, 16844051};
	static final public int[] attrSetg3 = {16843173, 16844052};
	static final public int[] attrSeth3 = {2130968670, 2130968742, 2130968764, 2130968979, 2130969038, 2130969262,
			2130969263, 2130969264, 2130969265, 2130969577, 2130969648, 2130969649, 2130969650, 2130969987};
	static final public int[] attrSeti3 = {2130969432, 2130969433, 2130969434, 2130969579, 2130969581, 2130969582,
			2130969584, 2130969586};
	static final public int[] attrSetj3 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
			16843558, 16843559, 16843560, 16843770, 16843840, 2130969042, 2130969218, 2130969550, 2130969552,
			2130969959, 2130969961, 2130969963};
	/**
	 * attrSetk3 and attrSetm3 both have 21 entries and agree at positions 0 to 15. They differ
	 * from position 16 on: attrSetk3[16] is 2130969989, while attrSetm3[16] is 2130969988. The
	 * value attrSetk3 keeps at 16 appears in attrSetm3 at 17.
	 */
	static final public int[] attrSetk3 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130969042, 2130969218, 2130969550, 2130969552, 2130969961, 2130969963,
			2130969989, 2130969990, 2130969991, 2130969992, 2130969993};
	static final public int[] attrSetl3 = {2130969042, 2130969084, 2130969218, 2130969312, 2130969552, 2130969595,
			2130969597, 2130969598, 2130969599, 2130969600, 2130969716, 2130969961};
	static final public int[] attrSetm3 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130969042, 2130969218, 2130969550, 2130969552, 2130969961, 2130969963,
			2130969988, 2130969989, 2130969990, 2130969991, 2130969992};
	static final public int[] attrSetn3 = {2130969218, 2130969552, 2130969553, 2130969554, 2130969569, 2130969571,
			2130969572, 2130969965, 2130969966, 2130969967, 2130969981, 2130969982, 2130969983};
	static final public int[] attrSeto3 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843701, 16843702, 2130968727, 2130968728, 2130968729, 2130968803, 2130968960, 2130968961, 2130969223,
			2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340,
			2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349,
			2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358,
			2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969367, 2130969368,
			2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377,
			2130969379, 2130969380, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390,
			2130969393, 2130969404, 2130969486, 2130969492, 2130969498, 2130969502};
	static final public int[] attrSetp3 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969070, 2130969078,
			2130969493, 2130969690};
	static final public int[] attrSetq3 = {16842931, 16842996, 16842997, 16843137};
	static final public int[] attrSetr3 = {2130969266, 2130969270, 2130969955};
	static final public int[] attrSets3 = {16843436, 16843437};
	static final public int[] attrSett3 = {2130968698, 2130968699, 2130968700, 2130968701, 2130968705};
	static final public int[] attrSetz3 = {2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440};
	static final public int[] attrSetd4 = {16842766, 2130968808, 2130969668, 2130969715};
	/**
	 * attrSeti4 ends with 2130970006, the largest value in this class. It is still below
	 * Integer.MAX_VALUE, 2147483647, so it compiles as a plain int literal. Any id above that
	 * limit would not compile without changing the element type.
	 */
	static final public int[] attrSeti4 = {16843277, 2130968705, 2130969053, 2130969054, 2130969055, 2130969056,
			2130969565, 2130969629, 2130970004, 2130970005, 2130970006};
	static final public int[] attrSets4 = {16843191, 16843192, 16843193, 16843194, 2130969282, 2130969294, 2130969295,
			2130969302, 2130969303, 2130969308};
	static final public int[] attrSetD4 = {16843237, 2130968786, 2130968810, 2130968812, 2130968813, 2130968814,
			2130968815, 2130969646, 2130969671, 2130969679, 2130969757, 2130969766, 2130969767};
	static final public int[] attrSetE4 = {16843015, 2130968771, 2130968773, 2130968775, 2130968776, 2130968781,
			2130968802, 2130968817, 2130969123, 2130969130, 2130969973};
	static final public int[] attrSetP4 = {2130969758, 2130969759};
	static final public int[] attrSetQ4 = {2130969071, 2130969076, 2130969077, 2130969079, 2130969321};
	static final public int[] attrSetR4 = {2130968781, 2130969973};
	static final public int[] attrSetU4 = {2130969671, 2130969679};
	static final public int[] attrSetX4 = {2130969891, 2130969892, 2130969893, 2130969894, 2130969950, 2130969951,
			2130969952};
	/**
	 * attrSetY4 and attrSetc5 share their last two values and differ only at position 0. An index
	 * of 1 or 2 reads the same id from either array, but an index of 0 does not.
	 */
	static final public int[] attrSetY4 = {16843958, 16844159, 2130969409};
	static final public int[] attrSetc5 = {16842804, 16844159, 2130969409};
	static final public int[] attrSetg5 = {2130968705, 2130968857, 2130969313};
	static final public int[] attrSeth5 = {2130969428, 2130969430, 2130969559, 2130969775, 2130969917};
	static final public int[] attrSetn5 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	static final public int[] attrSeto5 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
			16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968669,
			2130968964, 2130969254, 2130969255, 2130969567, 2130969685, 2130969939};
	static final public int[] attrSetp5 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
			2130969618, 2130969768};
	static final public int[] attrSetq5 = {2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509};
	static final public int[] attrSetr5 = {2130968671, 2130968674, 2130969084, 2130969549, 2130969551, 2130969595,
			2130969622, 2130969623, 2130969624, 2130969961};
	static final public int[] attrSets5 = {2130969570, 2130969573};
	static final public int[] attrSett5 = {2130968678, 2130969039, 2130969323, 2130969510, 2130969550, 2130969693};
	static final public int[] attrSetu5 = {2130969057, 2130969324};
	static final public int[] attrSetv5 = {2130969818, 2130969819, 2130969820};
	static final public int[] attrSetw5 = {16843093, 16843097, 16843173, 2130969431, 2130969671};
	static final public int[] attrSetx5 = {2130968614, 2130968705, 2130969105, 2130969280, 2130969281, 2130969286,
			2130969287, 2130969291, 2130969292, 2130969293, 2130969305, 2130969306, 2130969307, 2130969308, 2130969318,
			2130969494};
	static final public int[] attrSety5 = {2130969226, 2130969289, 2130969496, 2130969579, 2130969584, 2130969586,
			2130969671, 2130969679};
	static final public int[] attrSetz5 = {16842931, 16842964, 16842973, 16843039, 2130968748, 2130969076, 2130969077,
			2130969095, 2130969105, 2130969226, 2130969281, 2130969283, 2130969285, 2130969286, 2130969287, 2130969288,
			2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969304,
			2130969306, 2130969308, 2130969309, 2130969494, 2130969671, 2130969679, 2130969769, 2130969770, 2130969771,
			2130969772, 2130969940};
	static final public int[] attrSetA5 = {2130968854, 2130969817};
	static final public int[] attrSetB5 = {2130968685, 2130969081, 2130969082, 2130969083, 2130969408, 2130969482,
			2130969491, 2130969555, 2130969563, 2130969575, 2130969647, 2130969726, 2130969727, 2130969728, 2130969729,
			2130969730, 2130969941, 2130969942, 2130969943};
	static final public int[] attrSetC5 = {16843126, 16843465, 2130969576};
	static final public int[] attrSetD5 = {2130969754};
	static final public int[] attrSetE5 = {16842972, 16843551, 2130969366, 2130969550, 2130969985};
	static final public int[] attrSetF5 = {2130969463};
	static final public int[] attrSetH5 = {2130969500, 2130969976};
	static final public int[] attrSetI5 = {2130969578, 2130969585};
	static final public int[] attrSetJ5 = {16842948, 16842987, 16842993, 2130969161, 2130969162, 2130969163,
			2130969164, 2130969165, 2130969325, 2130969645, 2130969721, 2130969745};
	static final public int[] attrSetL5 = {2130969275};
	static final public int[] attrSetM5 = {2130968737};
	static final public int[] attrSetO5 = {16842804, 16843087, 16843088, 2130968705, 2130969058, 2130969060,
			2130969105, 2130969216, 2130969234, 2130969559, 2130969766, 2130969767, 2130969915};
	static final public int[] attrSetP5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364,
			2130968672, 2130968673, 2130968687, 2130968695, 2130968705, 2130968859, 2130968954, 2130969059, 2130969221,
			2130969226, 2130969234, 2130969256, 2130969322, 2130969625, 2130969626, 2130969661, 2130969662, 2130969663,
			2130969773, 2130969782, 2130969972, 2130969986};
	static final public int[] attrSetQ5 = {2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968990,
			2130968991, 2130968992, 2130968993, 2130968994};
	static final public int[] attrSetb6 = {2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976,
			2130968977, 2130969671, 2130969679, 2130969766, 2130969767};
	/**
	 * attrSetc6 and attrSetLk0 agree on their first five entries and diverge after position 4.
	 * attrSetc6 has 8 entries and attrSetLk0 has 24, so indexes of 8 or more are valid only in the
	 * longer one.
	 */
	static final public int[] attrSetc6 = {16843039, 16843040, 16843840, 2130968705, 2130968732, 2130968983,
			2130969671, 2130969679};
	static final public int[] attrSeti6 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969224, 2130969225,
			2130969316, 2130969317, 2130969501, 2130969888, 2130969889, 2130969890, 2130969895, 2130969896, 2130969897,
			2130969901, 2130969902, 2130969903, 2130969904, 2130969905, 2130969909, 2130969910, 2130969911, 2130969946,
			2130969947, 2130969948, 2130969953, 2130969954, 2130969955};
	static final public int[] attrSetj6 = {2130969718, 2130969719, 2130969720};
	static final public int[] attrSetk6 = {16843039, 2130968612, 2130968675, 2130968702, 2130968705, 2130968706,
			2130969105, 2130969483, 2130969671, 2130969679};
	static final public int[] attrSetv6 = {16842930, 16843126, 16843131, 16843362, 2130969613};
	static final public int[] attrSetw6 = {16842960, 2130968962};
	/**
	 * attrSetx6 and attrSetLh hold the same six values in the same order. They remain two distinct
	 * arrays: java.util.Arrays.equals reports them equal, while == reports them different.
	 */
	static final public int[] attrSetx6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	static final public int[] attrSety6 = {16843161};
	static final public int[] attrSetz6 = {2130969061};
	static final public int[] attrSetA6 = {16843044, 16843045, 16843074, 2130969694, 2130969725, 2130969784,
			2130969785, 2130969787, 2130969898, 2130969899, 2130969900, 2130969945, 2130969957, 2130969958};
	static final public int[] attrSetB6 = {2130969973};
	static final public int[] attrSetC6 = {16842754, 16842994, 16843087};
	static final public int[] attrSetD6 = {2130969788, 2130969789, 2130969790, 2130969791, 2130969792, 2130969793,
			2130969794, 2130969795, 2130969796, 2130969797, 2130969798, 2130969799, 2130969800, 2130969801, 2130969802,
			2130969803, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130969809, 2130969811, 2130969812,
			2130969814, 2130969815, 2130969816};
	/**
	 * attrSetf7 ends with the same four values that end attrSetD. The positions differ, though:
	 * these four values sit at 12 to 15 here and at 18 to 21 in attrSetD.
	 */
	static final public int[] attrSetf7 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
			16843106, 16843107, 16843108, 16843692, 16844165, 2130969204, 2130969213, 2130969821, 2130969876};
	static final public int[] attrSett7 = {2130969871};
	/**
	 * attrSetv7 has 74 entries, so its last valid position is 73. That matches the largest value
	 * held by any index constant in this class, resIndexP8.
	 */
	static final public int[] attrSetv7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
			2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761,
			2130968762, 2130968763, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969040,
			2130969041, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119,
			2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969131, 2130969132, 2130969135,
			2130969228, 2130969229, 2130969230, 2130969231, 2130969239, 2130969240, 2130969241, 2130969242, 2130969590,
			2130969591, 2130969592, 2130969593, 2130969594, 2130969603, 2130969604, 2130969605, 2130969615, 2130969616,
			2130969617, 2130969671, 2130969679, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752,
			2130969753, 2130969779, 2130969780, 2130969781};
	static final public int[] attrSetQ8 = {16842804, 2130969120, 2130969121};
	static final public int[] attrSetU8 = {16842927, 16843072, 2130968772, 2130968867, 2130968868, 2130968965,
			2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130969427, 2130969429, 2130969484, 2130969494,
			2130969557, 2130969558, 2130969613, 2130969774, 2130969776, 2130969777, 2130969916, 2130969920, 2130969921,
			2130969922, 2130969923, 2130969924, 2130969925, 2130969927, 2130969928};
	static final public int[] attrSetV8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
			2130968705, 2130969691};
	/**
	 * Every value in attrSetW8 also appears in attrSetj3, but attrSetW8 omits 16843551 and other
	 * entries. Each shared value therefore sits one or more places earlier here, and attrSetW8 has
	 * only 12 entries against 19 in attrSetj3.
	 */
	static final public int[] attrSetW8 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
			16843559, 16843560, 16843770, 16843840, 2130969959};
	static final public int[] attrSetX8 = {16842960, 2130968693, 2130968958, 2130968959, 2130969100, 2130969324,
			2130969547, 2130969595, 2130969746, 2130969960, 2130969962};
	static final public int[] attrSetY8 = {2130968962, 2130969638, 2130969639, 2130969640, 2130969641};
	static final public int[] attrSetZ8 = {16842752, 16842970, 2130969580, 2130969583, 2130969886};
	static final public int[] attrSetLa = {2130968696, 2130968703, 2130968704, 2130968965, 2130968966, 2130968967,
			2130968968, 2130968969, 2130968970, 2130969049, 2130969069, 2130969070, 2130969105, 2130969227, 2130969235,
			2130969243, 2130969244, 2130969248, 2130969267, 2130969290, 2130969427, 2130969560, 2130969613, 2130969620,
			2130969621, 2130969774, 2130969778, 2130969916, 2130969930};
	static final public int[] attrSetLb = {16842931};
	static final public int[] attrSetLc = {16843071};
	/**
	 * attrSetLd has length 0. A loop over it runs zero times, and any index into it, even 0,
	 * throws ArrayIndexOutOfBoundsException. Code that needs a first element must check the length
	 * first.
	 */
	static final public int[] attrSetLd = {};
	static final public int[] attrSetLe = {2130968696, 2130968703, 2130968866, 2130969227, 2130969778, 2130969930};
	static final public int[] attrSetLf = {2130969133, 2130969274};
	static final public int[] attrSetLg = {16842994, 2130968774, 2130968777, 2130969416, 2130969417, 2130969556,
			2130969695, 2130969713};
	static final public int[] attrSetLh = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	static final public int[] attrSetLi = {16842960, 16843161};
	static final public int[] attrSetLj = {16843161, 16843849, 16843850, 16843851};
	static final public int[] attrSetLk = {16842964, 16843919, 16844096, 2130969105, 2130969134, 2130969405,
			2130969406, 2130969407, 2130969764};
	static final public int[] attrSetLu = {2130969755, 2130969756, 2130969760, 2130969761};
	static final public int[] attrSetLv = {2130969400, 2130969401, 2130969402};
	/**
	 * attrSetLz is also empty. Like attrSetLd, it yields nothing when iterated and fails on any
	 * index.
	 */
	static final public int[] attrSetLz = {};
	static final public int[] attrSeta9 = {16842964, 2130968705, 2130968706};
	static final public int[] attrSetb9 = {16842948};
	static final public int[] attrSetc9 = {16842960, 16842994, 16842995};
	static final public int[] attrSetLh0 = {16843065, 2130969232, 2130969268, 2130969273, 2130969499, 2130969684,
			2130969686, 2130969946, 2130969949, 2130969956};
	static final public int[] attrSetLi0 = {2130968621, 2130968705, 2130969105, 2130969152, 2130969153, 2130969154,
			2130969155, 2130969156, 2130969157, 2130969158, 2130969236, 2130969495, 2130969559, 2130969579, 2130969581,
			2130969582, 2130969642};
	static final public int[] attrSetLj0 = {16843072, 2130968955, 2130969284, 2130969671, 2130969679};
	/**
	 * attrSetLk0 is the last array, with 24 entries, positions 0 to 23. Its first five values
	 * match attrSetc6, and its tail shares several ids with attrSetLi0.
	 */
	static final public int[] attrSetLk0 = {16843039, 16843040, 16843840, 2130968705, 2130968732, 2130968733,
			2130968734, 2130968735, 2130968736, 2130968738, 2130968739, 2130968740, 2130968741, 2130969220, 2130969432,
			2130969433, 2130969434, 2130969579, 2130969581, 2130969582, 2130969586, 2130969671, 2130969679, 2130969683};
}
