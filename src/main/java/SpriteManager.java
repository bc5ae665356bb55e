/**
 * Keeps a level's sprites, read from a byte table of 19-byte records, and brings each to life only
 * while a box of 150 pixels around its record position overlaps the camera view. Live sprites come
 * from a fixed pool of 100 actors. Each update runs the sprites, counts the enemies on screen and
 * moves the camera toward the target sprite, clamping it to the map. Three buffers hold the record
 * data: the source stays as loaded, sprites load from and write into the work copy, and the backup
 * serves save and restore. load must run before refresh, update or draw.
 */
public final class SpriteManager 
{
  /**
   * The pool arrays are static, so each construction replaces every pooled actor and marks all 100
   * slots free.
   */
  public SpriteManager(){
    for (int i = 0; i < POOL_SIZE; ++i){
      spritePool[i] = new Actor();
      poolOwners[i] = -1;
      poolInUse[i] = false;
    }
    return;
  }

  /**
   * Takes the lowest free slot, records the caller's sprites[] index in poolOwners and resets the
   * actor; returns null once all 100 slots are in use.
   */
  private static Actor allocateSprite(int type)
  {
    for (int i = 0; i < POOL_SIZE; ++i){
      if(!poolInUse[i]){
        poolOwners[i] = (short)type;
        poolInUse[i] = true;
        spritePool[i].initActor();
        return spritePool[i];
      }
    }
    return null;
  }

  public final void update()
  {
    //앞쪽에 있는 마지막것부터 .
    for (int i = spriteCount - 1; i >= 0; --i)  {
      Actor sprite = sprites[i];
      if(isInRange(cameraX, cameraY, i)){
        if( sprite == null){
          sprite = createSprite(i);
        }
      }
      else if(sprite != null && i > 2 && ! sprite.flags[2] && ! sprite.equals(anchor)){
        // An out-of-range sprite above index 2 is skipped unless its flags[2] is set or it is the
        // anchor, so slots 0 to 2 are updated whenever present.
        continue;
      }
      if (sprite != null){
        sprite.update();
      }
    }
    // Only horizontal placement is tested: with cameraX 100 and screenWidth 240, pixel X 100
    // counts and 340 does not.
    remainingEnemies = 0;
    for (int i = 0; i < spriteCount; ++i){
      if (sprites[i] != null && sprites[i].flags[3] && isEnemy(sprites[i].type)
          && sprites[i].posX >> 8 >= cameraX && sprites[i].posX >> 8 < cameraX + GameCanvas.screenWidth){
        remainingEnemies++;
      }
    }
    moveCamera(false, sprites[ GameCanvas.cameraTarget]);
  }

  // The types that a hit hurts (Actor.checkHitByPlayer).
  static boolean isEnemy(int type)
  {
    switch (type){
      case 1: case 2: case 3: case 4: case 5: case 6: case 10: case 20: case 23: case 28: case 29: case 31: case 32:
        return true;
    }
    return false;
  }

  private static void moveCamera(boolean jumpTo, Actor sprite)
  {
    int dx_target = 0;
    int dy_target = 0;
    // Positions keep 8 fractional bits, so >> 8 gives pixels; with posX 0x5000 (80 px) and
    // screenWidth 176, offsetX is 80 - 88 = -8, the camera X that centres the sprite.
    int offsetX = (sprite.posX >> 8) - (GameCanvas.screenWidth >> 1);
    int offsetY = (sprite.posY >> 8) - (GameCanvas.screenHeight >> 1);

    // Sprites with a type below 1 add their own turnSpeed and cameraOffsetY to the target point.
    if (sprite.type < 1){
      dx_target = offsetX + (sprite.cameraOffsetX - cameraX);
      dy_target = offsetY + (sprite.cameraOffsetY - cameraY);
    }
    else  {
      dx_target = offsetX - cameraX;
      dy_target = offsetY - cameraY;
    }
    // A jump moves the camera onto the target in one step and asks for a full redraw; otherwise
    // smoothStep limits the step, scaled by the sprite's own pixel velocity.
    if (jumpTo){
      GameCanvas.fullRedraw = true;
      cameraX += dx_target;
      cameraY += dy_target;
    }
    else if (! sprite.cameraFrozen){
      int stepX  = smoothStep( dx_target, sprite.velocityX >> 8);
      int stepY  = smoothStep( dy_target, sprite.velocityY >> 8);
      cameraY        += stepY;
      // With scrolling off, the horizontal step is dropped and the player is held 24 px inside
      // either screen edge instead.
      if (  GameCanvas.scrollEnabled){
        cameraX += stepX;
      }
      else if (( sprites[GameCanvas.playerIndex]).posX >> 8 < cameraX + 24)  {
        (sprites[ GameCanvas.playerIndex]).posX = cameraX + 24 << 8;
      }
      else if (( sprites[GameCanvas.playerIndex]).posX >> 8 > (cameraX + GameCanvas.screenWidth) - 24)  {
        (sprites[ GameCanvas.playerIndex]).posX = (cameraX + GameCanvas.screenWidth) - 24 << 8;
      }
      // The shake alternates by parity, odd counts +8 and even counts -8, so a count of 4 gives
      // -8, +8, -8, +8 and the camera ends where it started.
      if (  pendingShakeY > 0)  {
        cameraY +=   pendingShakeY % 2 != 1 ? -8 : 8;
          pendingShakeY--;
      }
      if (  pendingShakeX > 0)  {
        cameraX +=   pendingShakeX % 2 != 1 ? -8 : 8;
          pendingShakeX--;
      }
    }
    if (cameraX < 0)
    {
      cameraX = 0;
    }
    // A player left of pixel 16 is put back at 4096, which is 16 << 8.
    if ((sprites[  GameCanvas.playerIndex]).posX >> 8 < 16){
      (sprites[  GameCanvas.playerIndex]).posX = 4096;
    }
    // The right limit is map width in pixels minus one screen; in levels 1, 2, 4, 5, 6 and 7 the
    // player reaching the right margin here completes the level.
    if (cameraX > ( GameCanvas.mapColumns[0] *   GameCanvas.cellSize) - GameCanvas.screenWidth)
    {
      cameraX = (  GameCanvas.mapColumns[0] *   GameCanvas.cellSize) - GameCanvas.screenWidth;
      if ((sprites[  GameCanvas.playerIndex]).posX >> 8 > (cameraX + GameCanvas.screenWidth) - 24)
      {
        (sprites[  GameCanvas.playerIndex]).posX = (cameraX + GameCanvas.screenWidth) - 24 << 8;
        if (  GameCanvas.levelIndex == 1 ||   GameCanvas.levelIndex == 2 ||   GameCanvas.levelIndex == 4 ||   GameCanvas.levelIndex == 5 ||   GameCanvas.levelIndex == 6 ||   GameCanvas.levelIndex == 7){
            GameCanvas.levelComplete = true;
        }
      }
    }
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    if (cameraY > (  GameCanvas.mapRows[0] *   GameCanvas.cellHeight) - GameCanvas.screenHeight)  {
      cameraY = (  GameCanvas.mapRows[0] *   GameCanvas.cellHeight) - GameCanvas.screenHeight;
      // Game over is tested only while the camera sits at the bottom limit, once the player's
      // pixel Y is more than 64 below the map bottom.
      if ((sprites[ GameCanvas.playerIndex].posY >> 8) - 64 > (  GameCanvas.mapRows[0] *   GameCanvas.cellHeight)){
        GameCanvas.showGameOver();
      }
    }
    // cameraMoved is set only on frames where the camera actually moved.
    if ( lastCamX == cameraX &&  lastCamY == cameraY){
        GameCanvas.cameraMoved = false;
    }
    else  {
      lastCamX                 = cameraX;
      lastCamY                 = cameraY;
        GameCanvas.cameraMoved = true;
    }
    // In levels 0 and 3 a set gameStarted advances the level, resets frameCount and sets
    // levelDone, which makes draw blank the screen.
    if (  GameCanvas.levelIndex == 0)
    {
      if (  GameCanvas.gameStarted)
      {
          GameCanvas.levelIndex++;
          GameCanvas.frameCount = 0;
          GameCanvas.gameStarted = false;
          GameCanvas.levelDone = true;
          GameCanvas.gameState = 13;
      }
    }
    else if (  GameCanvas.levelIndex == 3 &&   GameCanvas.gameStarted)
    {//상태를 세팅해줍니다.
        GameCanvas.levelIndex++;
        GameCanvas.frameCount = 0;
        GameCanvas.gameStarted = false;
        GameCanvas.levelDone = true;
        GameCanvas.gameState = 12;
    }
    return;
  }

  // 목표까지의 거리를 속도에 맞춰 카메라 이동량으로 줄입니다.
  private static int smoothStep(int delta, int speed)
  {
    // A delta no larger than the speed is returned whole. Otherwise a same-sign speed is taken
    // off, the rest becomes 1, 2 or 8 px, and the speed is added back: delta 30, speed 4 gives 26,
    // then 8, then 12; delta 10, speed 0 gives 2.
    if (Math.abs(delta) > Math.abs(speed)){
      if (speed != 0 && delta / speed > 0){
        delta -= speed;
      }
      if (delta > 0){
        if (delta < 8){
          delta = 1;
        }
        else if (delta < 16){
          delta = 2;
        }
        else{
          delta = 8;
        }
        if (speed > 0){
          delta += speed;
        }
      }
      else{
        if (delta > -8){
          delta = -1;
        }
        else if (delta > -16){
          delta = -2;
        }
        else{
          delta = -8;
        }
        if (speed < 0){
          delta += speed;
        }
      }
    }
    return delta;
  }

  /**
   * The pool actor is tied to slot idx and reads that slot's own 19-byte record.
   */
  private static Actor createSprite(int idx)
  {
    Actor sprite = allocateSprite(idx);
    sprites[idx] = sprite;
    // The shared work buffer is refreshed from the backup before loading, so a newly created
    // sprite starts from the level data as last saved or restored.
    System.arraycopy(backupBuffer, 0, workBuffer, 0, backupBuffer.length);
    sprite.load(workBuffer, dataOffsets[idx]);
    return sprite;
  }

  static Actor findCollidingSprite(Actor sprite)
  {
    // 시작 인덱스는 스프라이트 개수 - 1. 반대로 돈다. 
    for (int i = spriteCount - 1; i >= 0; --i){
      Actor target;
      if ((target = sprites[i]) != null && 
        target.flags[3] &&
        // 그리고 대상은 본인이 아니면서  
        target != sprite && 
        // 딱 요 아이들만 된다. 21 하고 25 그리고 type 이 1 보다 작은 아이들만 가능하다. 
        (target.type == 21 || target.type == 25 || target.type < 1) &&
        sprite.isHitBy(target)) {
        return target;
      }
    }
    return null;
  }

  public static int load(byte[] buffer, int dataSize)
  {
    // Work and source get the loaded bytes; the backup is filled by refresh or a save. Leftover
    // bytes below 19 form no record: 100 bytes give 5 records.
    sourceBuffer = new byte[dataSize];
    backupBuffer = new byte[dataSize];
    workBuffer = new byte[dataSize];
    System.arraycopy(buffer, 0, workBuffer, 0, dataSize);
    System.arraycopy(workBuffer, 0, sourceBuffer, 0, dataSize);
    spriteCount = dataSize / 19;
    dataOffsets = new int[spriteCount];
    bounds = new int[spriteCount][];
    sprites = new Actor[spriteCount];
    int segmentStart = 0;

    for (int i = 0; i < spriteCount; ++i)
    {
      dataOffsets[i] = segmentStart;

      // Both branches build a plain Actor outside the pool; only slot 0 keeps the default
      // persistent value.
      if (i < 1){
        sprites[i] = new Actor();
      }
      else  {
        sprites[i] = new Actor();
        sprites[i].persistent = 1;
      }
      bounds[i] = new int[4];
      // Bytes 7 and 9 of a record hold its X and Y; X 400 and Y 120 give the box 250, -30, 550,
      // 270.
      bounds[i][0] = GameCanvas.readUnsignedShort(workBuffer, segmentStart + 7) - 150;
      bounds[i][1] = GameCanvas.readUnsignedShort(workBuffer, segmentStart + 9) - 150;
      bounds[i][2] = GameCanvas.readUnsignedShort(workBuffer, segmentStart + 7) + 150;
      bounds[i][3] = GameCanvas.readUnsignedShort(workBuffer, segmentStart + 9) + 150;
      segmentStart += 19; 
    }
    return 0;
  }

  public final void refresh()
  {
    for (int i = 0; i < sheets.length; ++i)
    {
      sheets[i].selectImage();
    }
    // Resetting work and backup from the source before the loads drops every saved change, so each
    // sprite restarts from the level data.
    System.arraycopy(sourceBuffer, 0, workBuffer, 0, sourceBuffer.length);
    System.arraycopy(sourceBuffer, 0, backupBuffer, 0, sourceBuffer.length);
    anchor.initActor();
    sprites[0].initActor();

    for (int i = 0; i < spriteCount; ++i)
    {
      Actor sprite;

      if ((sprite = sprites[i]) != null)
      {
        sprite.load(workBuffer, dataOffsets[i]);
      }
    }

    for (int i = 0; i < spriteCount; ++i)
    {
        // This pass tests range against the camera position held before the jump below.
        if (isInRange(cameraX, cameraY, i) && sprites[i] == null){
          createSprite(i);
        }
    }
    moveCamera(true, sprites[GameCanvas.cameraTarget]);
    return;
  }

  private static boolean isInRange( int x,  int y,  int idx)
  {
    // Edges count as overlap: with box X from 250 and width 240, cameraX 10 is in range and
    // cameraX 9 is not.
    if (x <= bounds[idx][2] && y <= bounds[idx][3] && x +  GameCanvas.screenWidth >= bounds[idx][0] && y +  GameCanvas.screenHeight >= bounds[idx][1])
    {
      return true;
    }

    return false;
  }

  public static void clearCache()
  {
    if (sheets != null)
    {
      for (int i = 0; i < sheets.length; ++i)
      {
        sheets[i].image = null;
      }
    }

    if (sprites != null)
    {
      for (int i = 0; i < spriteCount; ++i)
      {
        // The first two slots and persistent sprites survive a cache clear; load sets persistent
        // to 1 for every slot from index 1.
        if (sprites[i] != null && i > 1 && sprites[i].persistent == 0)
        {
          sprites[i] = null;
        }
      }
    }

    // All 100 pool slots are marked free, so later allocations may reuse actors still held in
    // sprites[].
    for (int i = 0; i < POOL_SIZE; ++i)
    {
        poolOwners[i] = -1;
        poolInUse[i] = false;
    }
  }

  static void saveOrRestoreState(boolean save)
  {
    // Saving writes each live sprite's flags into its record and copies the work buffer to the
    // backup.
    if (save){
      if (anchor != null){
        anchor.flags[3] = false;
      }
      for (int i = 0; i < spriteCount; ++i){
        if (sprites[i] != null){
          sprites[i].writeFlags(workBuffer, dataOffsets[i]);
        }
      }
      System.arraycopy(workBuffer, 0, backupBuffer, 0, workBuffer.length);
    }
    else{
      // Restoring resets the work buffer, then drops non-persistent sprites above index 1 and
      // frees their pool slots, so createSprite reloads them from the restored data.
      System.arraycopy(backupBuffer, 0, workBuffer, 0, workBuffer.length);
      for (int i = 0; i < spriteCount; ++i){
        if (sprites[i] != null && !sprites[i].equals(sprites) && i > 1 && sprites[i].persistent == 0){
          // the pool slot that holds the sprite is freed
          for (int j = 0; j < POOL_SIZE; ++j){
            if (spritePool[j] == sprites[i]){
              poolInUse[j] = false;
            }
          }
          sprites[i] = null;
        }
      }
      if (anchor != null){
        anchor.flags[3] = false;
      }
    }
    return;
  }

  static void startShake( int strength)
  {
    System.out.println(pendingShakeX);
    // A nonzero strength is doubled so both counters are even and the shake ends at its start
    // point; strength 3 gives 6 frames. Zero stops the shake.
    if (strength != 0){
      strength <<= 1;
    }
    else{
      pendingShakeX %= 2;
      pendingShakeY %= 2;
    }
    pendingShakeY = pendingShakeX = strength;
    return;
  }

  public static void draw()
  {
    if (GameCanvas.levelDone){
      GameCanvas.clearScreen(0);
      return;
    }
    // Sprites are drawn from the highest index down and slot 1 last, so lower indices and slot 1
    // appear on top; only sprites with flags[3] set are drawn.
    for (int i = spriteCount - 1; i >= 0; --i){
      Actor sprite;
      if (i != 1 && (sprite = sprites[i]) != null){
        if (sprite.flags[3]){
          sprite.render(cameraX, cameraY);
        }
      }
    }
    Actor sprite;
    if ((sprite = sprites[1]) != null) {
      if (sprite.flags[3]){
        sprite.render(cameraX, cameraY);
      }
    }
    // The clip is reset to the full screen after sprite drawing.
    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    return;
  }

	/// sprites
	//
	private static final int POOL_SIZE = 100;

	/**
	 * One entry per record, null while that sprite is not live.
	 */
	static Actor       sprites[]    ;
	static Actor       spritePool[]	 = new Actor[POOL_SIZE];
	/**
	 * Exempt from the out-of-range skip in update; save and restore clear its flags[3].
	 */
	static Actor       anchor       = new Actor();
	static SpriteSheet sheets[]     ;
	static short       poolOwners[]      = new short[POOL_SIZE]; // the sprites[] slot that holds each pool actor, -1 when free
	/**
	 * Camera position as of the last frame on which it moved.
	 */
	static int         lastCamX, lastCamY;

	static byte    workBuffer[]  ;
                   // byte배열 workBuffer
	static byte      sourceBuffer[];
		           // sourceBuffer를 코드 공용으로 사용합니다. 
	static int  cameraX            = 0;
	static int  cameraY             = 0;
	static int  spriteCount     ;
	/**
	 * Start of each record in the buffers, i * 19.
	 */
	static int  dataOffsets[]   ;
	/**
	 * Per record: min X, min Y, max X, max Y of its activation box.
	 */
	static int  bounds[][]      ;
	/**
	 * Frames of shake left on each axis.
	 */
	static int  pendingShakeX      ;
	static int  pendingShakeY      ;
	static int  remainingEnemies   ;  // live enemies on the screen, counted afresh by each update
	static boolean   poolInUse[]   = new boolean[POOL_SIZE];

	static byte backupBuffer[] ;  //  workBuffer와 동일한 데이터를 가지고 있도록 사용되는 부분 입니다.

}
