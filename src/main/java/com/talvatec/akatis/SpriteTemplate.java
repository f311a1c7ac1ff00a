package com.talvatec.akatis;

/**
 * One line of /entypes: type, maxHealth, points, moveSpeed, firePattern, fireInterval. A
 * firePattern of 16 or more makes the enemy fire that pattern every fireInterval units.
 */
final class SpriteTemplate {
   final int type;
   final int maxHealth;
   final int points;
   final int moveSpeed;
   final int firePattern;
   final int fireInterval;

   SpriteTemplate(int type, int maxHealth, int points, int moveSpeed, int firePattern, int fireInterval) {
      this.type = type;
      this.maxHealth = maxHealth;
      this.points = points;
      this.moveSpeed = moveSpeed;
      this.firePattern = firePattern;
      this.fireInterval = fireInterval;
   }
}
