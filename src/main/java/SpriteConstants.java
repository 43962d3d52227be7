/**
 * Gives implementers offsetCount, RaceCar.offsetTable's length divided by 12, rounded down.
 */
public interface SpriteConstants {

   int offsetCount = RaceCar.offsetTable.length / 12;

}
