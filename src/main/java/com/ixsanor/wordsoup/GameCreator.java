package com.ixsanor.wordsoup;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class GameCreator {
	// Creator class, responsible for creating new games and (de)serializing their puzzle data
	
	// Constants ===============================================================
	public static final int TIMED_GAME_DURATION = 120000;
	
	public static final int PACK_THRESHOLD = 10;
	public static final int MAX_SHARES = 10;
	
	// Game Creation ===========================================================
	public static void initializeGame(Context context, 
									  GameRecord game,
									  String gameType,
									  long gameId,
									  String language,
									  String listName,
									  String listDescription,
									  String[] words) {
		// Initilize the game data. Lots of state variables.
		long currentTime = System.currentTimeMillis();
		game.type = gameType;
		game.gameId = gameId;
		game.languageCode = language;
		game.listName = listName;
		game.listDescription = listDescription;
		game.created = currentTime;
		game.updated = currentTime;
		
		// Untimed modes track best and last times; RANDOM and INVITE instead get a countdown in
		// initializeGameplay.
		if (game.type.equalsIgnoreCase("SOLO") ||
			game.type.equalsIgnoreCase("BROWSE") ||
			game.type.equalsIgnoreCase("CUSTOM")) {
			// Initialize best time tracker
			game.bestTime = -1;
			game.lastTime = -1;
			game.time = 0;
		}
		game.gameTime = 0;
		game.gameStage = Game.STAGE_STARTED;
		game.score = 0;
		game.words = words;
		// 10 columns by 12 rows; placeWord and the animation arrays assume this same size.
		game.letters = new char [Game.GRID_SPACES_X*Game.GRID_SPACES_Y]; 
		
		// Set all letters to space for now
		for (int i = 0 ; i < game.letters.length ; i++) {
			game.letters[i] = ' ';
		}

		// Initialize the grid to contain correct words
		createGrid(context, game, language);
		
		// Number of words actually placed in the grid
		int shareCount = game.words.length;
		game.shareList = new String[MAX_SHARES];
		
		// Initialize the shareList to all null
		for (int i = 0 ; i < game.shareList.length ; i++) {
			game.shareList[i] = null;
		}
		
		// Clear all the found flags
		game.found1 = new boolean[shareCount];
		game.found2 = new boolean[shareCount];
		for (int i = 0 ; i < game.found1.length ; i++) {
			game.found1[i] = false;
			game.found2[i] = false;
		}
		game.roundIndex = 1;
		game.roundScores = new String [6];
		for (int i = 0 ; i < game.roundScores.length ; i++) {
			game.roundScores[i] = "-";
		}
		
		// Initialize the gameplay-related stuff, used to track touches, etc.
		initializeGameplay(game);
	}
	
	public static void initializeGameplay(GameRecord game) {
		// Setup the various bits of runtime gameplay state

		if (game.type.equalsIgnoreCase("RANDOM") ||
			game.type.equalsIgnoreCase("INVITE")) {
			// Only multiplayer modes are reset to the full countdown; other modes keep their
			// current time.
			game.time = TIMED_GAME_DURATION;
		}
		
		// Per-cell grid animation state
		game.gridAnimationType = new int [Game.GRID_SPACES_X*Game.GRID_SPACES_Y];
		game.gridAnimationTime = new long [Game.GRID_SPACES_X*Game.GRID_SPACES_Y];
		for (int i = 0 ; i < game.gridAnimationType.length ; i++) {
			game.gridAnimationType[i] = GameSurface.NO_ANIMATION;
			game.gridAnimationTime[i] = 0;
		}
		
		// Which color variation to use for the hilite animation runtime
		game.hiliteColorIndex = 0;
		
		int wordsLength = game.words.length;
		
		// Which input areas currently accept presses
		game.allowGridPress = true;
		game.allowPowerUpTime = true;
		game.allowPowerUpMirror = true;
		game.allowPowerUpHint = true;
		
		// Let's track if anyone is touching anything; set to true when they do
		game.gridPressed = false;
		game.powerUpPressed = false;
		game.wordListPressed = false;
		
		// Touch start and end positions, -1 when unset
		game.touchStartY = -1.0f;
		game.touchStartX = -1.0f;
		game.touchEndY = -1.0f;
		game.touchEndX = -1.0f;
		 
		// Various scrolling offsets
		game.currentScrollOffset = 0.0f;
		game.lastScrollOffset = 0.0f;
		
		// Per-word hilite animation state
		game.hiliteAnimationType = new int [wordsLength];
		game.hiliteAnimationTime = new long [wordsLength];
		game.hiliteAnimationStart = new float [wordsLength][2];
		game.hiliteAnimationEnd = new float [wordsLength][2];
		for (int i = 0 ; i < wordsLength ; i++) {
			game.hiliteAnimationType[i] = GameSurface.NO_ANIMATION;
			game.hiliteAnimationTime[i] = 0;
			game.hiliteAnimationStart[i][0] = -1;
			game.hiliteAnimationStart[i][1] = -1;
			game.hiliteAnimationEnd[i][0] = -1;
			game.hiliteAnimationEnd[i][1] = -1;
		}
		
		// Word-found on-screen animation
		game.wordFoundIndex = -1;
		game.wordFoundAnimationTime = 0;
		game.wordFoundPoints = -1;
		game.wordListAnimationTime = 0;
		game.scoreAnimationTime = 0;
		
		// Any message the screen should display as it enters, if any
		game.messageIndex = -1;
		game.messageAnimationTime = 0;
		
		// Code to setup the power-up stuff...
		game.numPowerUps = 0;
		// No power-ups exist until something assigns this array.
		game.powerUps = null;
		
		// Hint state: up to 3 hinted words and their colors
		game.hintPresses = 0;
		game.powerUpTimeAnimationTime = 0;
		game.powerUpHintAnimationTime = 0;
		game.powerUpMirrorAnimationTime = 0;
		game.isAnimatingPowerUpMirror = false;
		game.isAnimatingPowerUpHint = false;
		game.isAnimatingPowerUpTime = false;
		game.isMirroredVertically = false;
		game.isMirroredHorizontally = false;
		game.hintIndices = new int[3];
		game.hintColors = new int[3];
		for (int i = 0 ; i < game.hintIndices.length ; i++) {
			game.hintIndices[i] = -1;
			game.hintColors[i] = -1;
		}
		game.hintIndex = -1;
		game.hintColor = -1;
		game.hintsMirrored = false;
	}
	
	/**
	 * Places the longest words first on a blank grid, then shrinks game.words to only the words
	 * that found a spot and fills the rest with random letters. Words with no legal placement are
	 * dropped, so game.words can come back shorter than the input, even empty.
	 */
	public static void createGrid(Context context, GameRecord game, String language) {
		// Create the grid upon initial creation
		Random random = new Random(System.currentTimeMillis());

		for (int i = 0 ; i < game.letters.length ; i++) {
			game.letters[i] = ' ';
		}
		
		ArrayList<PlacedWord> possiblePlacements = new ArrayList<PlacedWord>();
		
		int[] characterCounts = new int [3];
		characterCounts[0] = 0;
		characterCounts[1] = 0;
		characterCounts[2] = 0;
		
		int numWordsPlaced = 0;
		String[] words = new String [game.words.length];
		int[] starts = new int [game.words.length];
		int[] ends = new int [game.words.length];
		
		for (int i = 0 ; i < words.length ; i++)
			words[i] = null;

		// Make a mutable copy of the non-empty words to sort
		ArrayList<String> sortedWords = new ArrayList<String>();
		for (int i = 0 ; i < game.words.length ; i++) {
			// Null and blank entries are never placed, so they never reach the final word list.
			if ((game.words[i] != null) && (!game.words[i].trim().equalsIgnoreCase("")) && (game.words[i].length() > 0)) {
				sortedWords.add(game.words[i]);
			}
		}
		
		// Sort the words so the longest are placed first
		Collections.sort(sortedWords,new Comparator<String>() {
			public int compare(String s1, String s2) {
				Integer i1 = new Integer(s1.length());
				Integer i2 = new Integer(s2.length());
				// This is 2,1 instead of 1,2 to sort longest to shortest
				return i2.compareTo(i1);
			}
		});
		
		for (int wordIndex = 0 ; wordIndex < sortedWords.size() ; wordIndex++) {
			String word = sortedWords.get(wordIndex);
			char[] tmp = new char [game.letters.length];
			System.arraycopy(game.letters, 0, tmp, 0, game.letters.length);
			
			// Reset the possible placements array list
			while (possiblePlacements.size() > 0)
				possiblePlacements.remove(0);
			
			// Highest overlap count among the possible placements
			int maxOverlap = 0;
			
			// Iterate over every letter, going in each direction
			for (int i = 0 ; i < game.letters.length ; i++) {
				for (int x = -1 ; x <= 1 ; x++) {
					for (int y = -1 ; y <= 1 ; y++) {
						if ((x != 0) || (y != 0)) {
							int[] numOverlaps = new int [1];
							numOverlaps[0] = 0;
							int endIndex = placeWord(tmp, word, i, x, y, true, numOverlaps);
							if (endIndex != -1) {
								// Make sure we haven't used this
								// Start+end combination before in this
								// Word search
								
								boolean foundDupe = false;
								// Two placements with the same start and end cells would mark the
								// same letters. This rejects a second word on the same span, such
								// as a palindrome placed again over itself.
								for (int checkIndex = 0 ; checkIndex < numWordsPlaced ; checkIndex++) {
									if ((starts[checkIndex] == i) && 
										(ends[checkIndex] == endIndex)) {
										foundDupe = true;
										break;
									}
								}
								if (!foundDupe) {
									if (numOverlaps[0] > maxOverlap) {
										maxOverlap = numOverlaps[0];
									}
									possiblePlacements.add(
											new PlacedWord(i, 
													   		 endIndex, 
													   		 x, 
													   		 y, 
													   		 numOverlaps[0]));
								}
							}
						}
					}
				}
			}
			
			if (possiblePlacements.size() == 0)
				continue;
			
			// Only lists of PACK_THRESHOLD or more words keep just the highest-overlap placements,
			// so big lists pack tightly. Smaller lists pick from every legal placement.
			if (game.words.length >= PACK_THRESHOLD) {
				// Let's pack the placements here...we'll only 
				// Leave the ones with the most overlap...
				ArrayList<PlacedWord> packedPlacements = 
													new ArrayList<PlacedWord>();
				for (int i = 0 ; i < possiblePlacements.size() ; i++) {
					PlacedWord placement = possiblePlacements.get(i);
					if (placement.numOverlaps >= maxOverlap)
						packedPlacements.add(placement);
				}
				
				possiblePlacements = packedPlacements;
			}
			
			int numberPlacementsAdded = possiblePlacements.size();
			// nextInt needs a positive bound; the continue above guarantees at least one placement
			// here.
			int randomPlacementIndex = random.nextInt(numberPlacementsAdded);

			PlacedWord wordPlacement = possiblePlacements.get(randomPlacementIndex);
			
			int[] numOverlaps = new int [1];
			numOverlaps[0] = 0;
			placeWord(game.letters, 
					   word, 
					   wordPlacement.startIndex,
					   wordPlacement.stepX, 
					   wordPlacement.stepY, 
					   false,
					   numOverlaps);
			
			// The product of the steps is -1 for the up-right or down-left diagonals, 0 for
			// straight runs and 1 for the down-right or up-left diagonals. Adding 1 gives indexes
			// 0..2, which are always in range.
			characterCounts[(wordPlacement.stepX * wordPlacement.stepY) + 1]++;
			
			words[numWordsPlaced] = word;
			starts[numWordsPlaced] = wordPlacement.startIndex;
			ends[numWordsPlaced] = wordPlacement.endIndex;
			numWordsPlaced++;
		}
		
		String[] sortedFoundWords = new String [game.words.length];
		System.arraycopy(game.words, 0, sortedFoundWords, 0, game.words.length);

		game.words = new String [numWordsPlaced];
		game.startPositions = new int [numWordsPlaced];
		game.endPositions = new int [numWordsPlaced];
		game.found = new boolean [numWordsPlaced];
		game.hiliteColors = new int [numWordsPlaced];

		// Copy the placed words back in their original list order
		int numCopied = 0;
		for (int checkIndex = 0 ; checkIndex < sortedFoundWords.length ; checkIndex++) {
			String checkCase = sortedFoundWords[checkIndex];
			boolean found = false;
			int wordsIndex;
			for (wordsIndex = 0 ; wordsIndex < numWordsPlaced ; wordsIndex++) {
				// Reference comparison on purpose: words[] holds the very String objects taken
				// from game.words, so this matches one entry and not merely equal text. Only
				// the placed slots are searched, so a null entry never matches an unused one.
				// The alreadyInList check stops repeated entries from copying the same
				// placement twice.
				if (checkCase == words[wordsIndex]) {
					found = true;
					break;
				}
			}
			if (found) {
				boolean alreadyInList = false;
				for (int insertIndex = 0 ; insertIndex < numCopied ; insertIndex++) {
					if ((words[wordsIndex] == game.words[insertIndex]) && 
						(starts[wordsIndex] == game.startPositions[insertIndex]) && 
						(ends[wordsIndex] == game.endPositions[insertIndex])) {
						alreadyInList = true;
						break;
					}
				}
				if (!alreadyInList) {
					game.words[numCopied] = words[wordsIndex];
					game.startPositions[numCopied] = starts[wordsIndex];
					game.endPositions[numCopied] = ends[wordsIndex];
					numCopied++;
				}
			}
		}
		
		fillGrid(context, game, language);
	}
	
	private static class PlacedWord {
		public PlacedWord(int start, int end, int x, int y, int overlaps) {
			this.startIndex = start;
			this.endIndex = end;
			this.stepX = x;
			this.stepY = y;
			this.numOverlaps = overlaps;
		}
		
		public int startIndex;
		public int endIndex;
		public int stepX;
		public int stepY;
		public int numOverlaps;
	}
	
	/**
	 * Writes word from startIndex, moving stepX columns and stepY rows per letter, on the 10x12
	 * grid. Returns the index of the last letter, or -1 if the word runs off the grid, hits a
	 * different letter, or covers no blank cell. With simulate true the grid is left untouched and
	 * only numOverlaps is counted.
	 */
	private static int placeWord(char[] letters, 
								String word, 
								int startIndex, 
								int stepX, 
								int stepY,
								boolean simulate,
								int[] numOverlaps) {
		int endIndex = startIndex;
		
		// Convert the 1D index into grid coordinates (10 columns, 12 rows)
		int x = startIndex % Game.GRID_SPACES_X;
		int y = startIndex / Game.GRID_SPACES_X;
		
		boolean containsOpenSpace = false;
		
		for (int i = 0 ; i < word.length() ; i++) {
			boolean inBounds = true;
			if ((x < 0) || (x >= Game.GRID_SPACES_X)) {
				inBounds = false;
			}
			if ((y < 0) || (y >= Game.GRID_SPACES_Y)) {
				inBounds = false;
			}
			
			if (!inBounds) {
				return -1;
			}
			
			char current = word.charAt(i);
			// Bounds are checked before this index is read, so a word never wraps from one row's
			// end onto the next row. Example: start 23 is (3,2); stepping (1,1) for a 4-letter
			// word visits 34, 45 and 56, and 56 is returned.
			endIndex = (y * Game.GRID_SPACES_X) + x;
			
			if (((letters[endIndex]) != (current)) 
					&&
				((letters[endIndex])) != (' '))
			{
				return -1;
			}
			
			if (letters[endIndex] == current)
				numOverlaps[0]++;
			if (letters[endIndex] == ' ')
				containsOpenSpace = true;
			
			if (!simulate) 
				letters[endIndex] = current;

			if (i < (word.length() - 1)) {
				// Don't step past the last character, 
				// so endIndex stays on it
				x += stepX;
				y += stepY;
			}
		}
		
		if (!containsOpenSpace) {
			// A placement that only overlaps existing letters
			// adds nothing new, so reject it
			return -1;
		}
		
		return endIndex;
	}
	
	private static void fillGrid(Context context, GameRecord game, String language) {
		// For each blank space, pick a random letter based on language & populate
		Random random = new Random(System.currentTimeMillis());
		String alphabet = getAlphabetLetters(context, language);
		for (int i = 0 ; i < game.letters.length ; i++) {
			// The alphabet resource must be non-empty, since nextInt throws on a zero bound.
			if (game.letters[i] == ' ')	
				game.letters[i] = alphabet.charAt(random.nextInt(alphabet.length()));
		}
	}
	
	public static String toDataString(GameRecord game) {
		// Create data-agnostic string for permanent storage of puzzle
		StringBuffer result = new StringBuffer();
		// U+00A6 (broken bar) is not a regex metacharacter, so split() treats it literally. Any
		// name or word containing it would shift every later token.
		String delimiter = Character.toString('\u00a6');
		
		result.append(game.listName);
		result.append(delimiter);
		
		for (int i = 0 ; i < game.letters.length ; i++) {
			result.append(game.letters[i]);
		}

		result.append(delimiter);
		result.append(Integer.toString(game.words.length));
		result.append(delimiter);
		
		for (int i = 0 ; i < game.words.length ; i++) {
			result.append(game.words[i]);
			result.append(delimiter);
			result.append(game.startPositions[i]);
			result.append(delimiter);
			result.append(game.endPositions[i]);
			result.append(delimiter);
			
			// Only timed multiplayer games append the two found flags, so those words take five
			// tokens instead of three.
			if (game.type.equalsIgnoreCase("RANDOM") ||
				game.type.equalsIgnoreCase("INVITE")) {
				// For multiplayer games, store found data
				result.append(game.found1[i] ? '1' : '0');
				result.append(delimiter);
				result.append(game.found2[i] ? '1' : '0');
				result.append(delimiter);
			}
		}
		
		return result.toString();
	}
	
	public static void fromDataString(GameRecord game, String dataString, Context context) {
		// Rebuild the puzzle from its stored data string
		String delimiter = Character.toString('\u00a6');
		String[] tmp = new String[1];
		tmp[0] = "A";
		// Resets every state field through the normal path with a one-word list, then overwrites
		// the puzzle data from the string. The grid generated for the placeholder word is replaced
		// below.
		GameCreator.initializeGame(context, 
									game, 
									game.type, 
									game.gameId, 
									game.languageCode,
									"",
									"",
									tmp);
		
		// Layout: token 0 is the list name, 1 the letters, 2 the word count, then one word, start,
		// end triple per word. Example: 2 words need 3 + 2*3 = 9 tokens.
		String[] dataTokens = dataString.split(delimiter);
		if (!hasTokens(dataTokens, 0, 3, 1)) {
			return;
		}
		game.listName = dataTokens[0];		
		// Copies at most the fixed 120 cells; a shorter letters token leaves the remaining cells
		// as the generated ones.
		for (int i = 0 ; (i < dataTokens[1].length()) && (i < game.letters.length) ; i++) {
			game.letters[i] = dataTokens[1].charAt(i);
		}
		
		int numberWords = Integer.parseInt(dataTokens[2]);
		if (!hasTokens(dataTokens, 3, numberWords, 3)) {
			return;
		}
		game.words = new String [numberWords];
		game.startPositions = new int [numberWords];
		game.endPositions = new int [numberWords];
		game.found = new boolean [numberWords];
		game.hiliteColors = new int [numberWords];
		game.hiliteAnimationType = new int [numberWords];
		game.hiliteAnimationTime = new long [numberWords];
		game.hiliteAnimationStart = new float [numberWords][2];
		game.hiliteAnimationEnd = new float [numberWords][2];
		
		int index = 3;
		
		for (int i = 0 ; i < numberWords ; i++) {
			game.words[i] = dataTokens[(i * 3) + index];
			game.startPositions[i] = Integer.parseInt(dataTokens[(i * 3) + index + 1]);
			game.endPositions[i] = Integer.parseInt(dataTokens[(i * 3) + index + 2]);
			game.found[i] = false;
			
			game.hiliteAnimationStart[i][0] = -1;
			game.hiliteAnimationStart[i][1] = -1;
			game.hiliteAnimationEnd[i][0] = -1;
			game.hiliteAnimationEnd[i][1] = -1;
		}
	}
	
	/**
	 * Writes this player's found flags into the round just played and returns the whole token list
	 * with a trailing delimiter. The user1 player's flags go in the fourth slot of each word
	 * tuple, the other player's in the fifth.
	 */
	public static String toMultiplayerDataString(GameRecord game, 
												boolean user1) {
		// NOTE: user1 refers to which user we're entering from
		
		// Data format:
		// <roundIndex>|<round1-P1>|<round1-P2>|...|<round3-P1>|<round3-P2>
		// |<list1>|<letters>|<totalWords>|<word1>|<s1>|<e1>|<found1>|<found2>....
		// |<list2>|<letters>|<totalWords>....
		
		String delimiter = Character.toString('\u00a6');
		
		StringBuffer result = new StringBuffer();
		String[] dataTokens = game.data.split(delimiter);
		
		// Replace round index & roundScores
		dataTokens[0] = Integer.toString(game.roundIndex);
		for (int i = 0 ; i < game.roundScores.length ; i++) {
			dataTokens[i + 1] = game.roundScores[i];
		}
		
		// Add this round's info in
		int index = 0;
		
		// Figure out which turn we just came from, and move index to it...
		int processingTurn = game.roundIndex;
		// Coming from user1, roundIndex already points one past the round whose results are
		// stored.
		if (user1)
			processingTurn--;

		// Token position of the round's list, for rounds after the first
		int offset = 0;
		
		// First round? Start straight with first list
		if (processingTurn == 1) {
			index = 7;	
		}
		
		// Second round? Read list count & skip over this list
		if (processingTurn == 2) {
			// Tokens 0..6 are the round index and six scores, so list 1 starts at 7 and its word
			// count is token 9. List 2 starts after 3 header tokens plus 5 per word. Example: 4
			// words give list 2 at 4*5 + 10 = 30.
			offset = ((Integer.parseInt(dataTokens[9]) * 5) + 10);
		}
		
		// Third round? Read list count 1, skip it plus
		// 1..N for the words in each, and finally read list count 2
		if (processingTurn == 3) {
			// This lands on list 2's word count token, which is list 2's start plus 2. Adding that
			// count * 5 + 1 moves to the start of list 3.
			offset = ((Integer.parseInt(dataTokens[9]) * 5) + 12);
			if ((offset >= 0) && (offset < dataTokens.length)) {
				offset += ((Integer.parseInt(dataTokens[offset]) * 5) + 1);
			} else {
				offset = dataTokens.length;
			}
		}
		
		// Skips the list name, letters and count tokens to reach the first word tuple.
		int wordListStartIndex = index + offset + 3;
		if (hasTokens(dataTokens, wordListStartIndex, game.words.length, 5)) {
			for (int i = 0 ; i < game.words.length ; i++) {
				if (user1) {
					dataTokens[wordListStartIndex + (i * 5) + 3] = 
												game.found[i] ? "1" : "0";
				} else {
					dataTokens[wordListStartIndex + (i * 5) + 4] = 
												game.found[i] ? "1" : "0";
				}
			}
		}
		
		for (int i = 0 ; i < dataTokens.length ; i++) {
			result.append(dataTokens[i]).append(delimiter);
		}
		
		return result.toString();
	}
	
	/**
	 * Loads the current round's list from game.data using the same layout as
	 * toMultiplayerDataString. The letters and word arrays are left unchanged if the game is over
	 * or the tokens run short.
	 */
	public static void fromMultiplayerDataString(GameRecord game) {
		String delimiter = Character.toString('\u00a6');
		
		String[] dataTokens = game.data.split(delimiter);
		game.roundIndex = Integer.parseInt(dataTokens[0]);
		game.roundScores = new String [6];
		for (int i = 0 ; i < game.roundScores.length ; i++) {
			game.roundScores[i] = dataTokens[i + 1];
		}
		
		int index = 0;
		
		// If it's round one, we know round one's data starts here
		if (game.roundIndex == 1) {
			index = 7;	
		}
		
		// If it's round two, skip past the first word list
		if (game.roundIndex == 2) {
			index = ((Integer.parseInt(dataTokens[9]) * 5) + 10);
		}
		
		// If it's round three, skip past the first and second word lists
		if (game.roundIndex == 3) {
			index = ((Integer.parseInt(dataTokens[9]) * 5) + 12);
			if ((index >= 0) && (index < dataTokens.length)) {
				index += ((Integer.parseInt(dataTokens[index]) * 5) + 1);
			} else {
				index = dataTokens.length;
			}
		}
		
		// Is it OUR turn or theirs?
		if ((game.turn == 2) && (game.roundIndex > 1)) {
			game.hasViewedPreviousRound = false;
		} else {
			game.hasViewedPreviousRound = true;
		}
		
		// If the game is over, no words/etc. for us.
		if ((game.gstate == null) || 
			(game.gstate.equalsIgnoreCase("RESIGNED")) ||
			(game.gstate.equalsIgnoreCase("OVER")) ||
			(game.gstate.equalsIgnoreCase("REMOVED"))) {
			return;
		}

		if (!hasTokens(dataTokens, index, 3, 1)) {
			return;
		}
		
		int numberWords = Integer.parseInt(dataTokens[index + 2]);
		if (!hasTokens(dataTokens, index + 3, numberWords, 5)) {
			return;
		}
		
		// Read the letters and import
		game.letters = new char [dataTokens[index + 1].length()];
		for (int i = 0 ; i < dataTokens[index + 1].length() ; i++) {
			game.letters[i] = dataTokens[index + 1].charAt(i);
		}
		
		game.words = new String [numberWords];
		game.startPositions = new int [numberWords];
		game.endPositions = new int [numberWords];
		game.found = new boolean [numberWords];
		game.hiliteColors = new int [numberWords];
		game.hiliteAnimationType = new int [numberWords];
		game.hiliteAnimationTime = new long [numberWords];
		game.hiliteAnimationStart = new float [numberWords][2];
		game.hiliteAnimationEnd = new float [numberWords][2];
		
		game.found1 = new boolean [numberWords];
		game.found2 = new boolean [numberWords];
		
		// Skip all this and now read through word+start+end+found1+found2 tuples
		index += 3;
		
		for (int i = 0 ; i < numberWords ; i++) {
			game.words[i] = dataTokens[(i * 5) + index];
			game.startPositions[i] = Integer.parseInt(dataTokens[(i * 5) + index + 1]);
			game.endPositions[i] = Integer.parseInt(dataTokens[(i * 5) + index + 2]);
			game.found1[i] = dataTokens[(i * 5) + index + 3].equalsIgnoreCase("1");
			game.found2[i] = dataTokens[(i * 5) + index + 4].equalsIgnoreCase("1");
			game.found[i] = false;
			
			game.hiliteAnimationStart[i][0] = -1;
			game.hiliteAnimationStart[i][1] = -1;
			game.hiliteAnimationEnd[i][0] = -1;
			game.hiliteAnimationEnd[i][1] = -1;
		}
	}
	
	/**
	 * Uses long arithmetic so a huge or corrupt count cannot overflow into a passing check.
	 * Example: start 3, count 2, width 5 needs at least 13 tokens.
	 */
	private static boolean hasTokens(String[] tokens, int start, int count, int width) {
		// True when tokens holds count groups of width entries from start
		return (start >= 0) && (count >= 0) &&
			   (((long) start + ((long) count * width)) <= tokens.length);
	}
	
	/**
	 * Unrecognized codes fall back to English; a null language throws.
	 */
	public static String getAlphabetLetters(Context context, String language) {
		int code = R.string.alphabet_en;
		if (language.equalsIgnoreCase("EN"))
			code = R.string.alphabet_en;
		if (language.equalsIgnoreCase("ES"))
			code = R.string.alphabet_es; 
		
		return context.getString(code);
	}
	
	public static String getFriendlyLanguageName(Context context, String language) {
		int code = R.string.friendly_en;
		if (language.equalsIgnoreCase("EN"))
			code = R.string.friendly_en;
		if (language.equalsIgnoreCase("ES"))
			code = R.string.friendly_es;
		
		return context.getString(code);
	}
}
