// the numbers each guarded method checks: AdventureCanvas at 0-7, QuestLogic at 8-13
public final class GateTable
{
  public static final int[] codes = { 41705, 54727, 19503, 60660, 6078, 2995, 23690, 31266,
                                      20981, 24923, 20981, 15965, 59923, 35705 };
  public static final int[] values = codes;
}
