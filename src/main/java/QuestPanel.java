/*
 * Runs the quest side of the game. It holds the current step's item requirements, eight counter
 * slots that fill as quest items are collected, a separate inventory of usable items shown in a
 * sliding two-row panel, and the story dialogue between stages. nextStep sets up each step's
 * requirements, grant credits items to the slots, and tryComplete or tick finishes a step by
 * calling game.startTransition with a flag that marks the stage's last step. show, setKey and
 * updatePanel open, steer and draw the panel; picking an inventory cell calls runTask, and
 * handleEvent applies an item's effect by its type number. save and load must keep the same field
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class QuestPanel {

	/**
	 * Owning canvas. It is read for the stage, screen size, player, animals and crops, and called
	 * back for transitions and messages.
	 */
	private GameCanvas game;

	/**
	 * Highest stage whose steps tryComplete can finish. Stage 5 steps finish instead through tick,
	 * when progress reaches target.
	 */
	private byte stageLimit = 4;

	/**
	 * Danh sách nhiệm vụ
	 */
	private GridCell[] requirements;
	/**
	 * Icons indexed by item type, 0 to 30, the same numbers used in GridCell.col, Tile.type and
	 * itemNames. A null entry means the type has no icon. nextStep nulls the entries of types a
	 * stage has left behind, and paint2 stops drawing at a requirement whose icon is null.
	 */
	public Sprite[] sprites;

	/**
	 * Hiệu ứng thanh cuộn
	 */
	private int panelY;
	/**
	 * Two rows of four 40-pixel cells, 160 by 80 pixels in all. Tile 1 draws a normal cell and
	 * tile 2 the selected one. Its height sets the hidden position, -80 - 50 = -130.
	 */
	private TiledLayer buttonGrid;
	private byte slotCount = 8;       // tối đa 8 slot (2 hàng 4 cột)
	/**
	 * Chọn ô
	 */
	private byte cursor;
	/**
	 * Các ô chứa vật phẩm
	 */
	private Tile[] slots;
	/**
	 * Danh sách vật phẩm đã thu thập
	 */
	private Tile[] inventory;
	/**
	 * Tốc độ cuộn của panel
	 */
	private int scrollSpeed = 35;
	/**
	 * Trạng thái hiển thị panel
	 */
	public boolean panelVisible = false;
	/**
	 * Phím bấm
	 */
	private int pendingKey;
	/**
	 * Tên vật phẩm
	 */
	private String[] itemNames = {
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"Hạt dưa x10", "Dưa hấux10", "Đá", "Bình HP(+10HP)", "Bình MP(+10MP)",
		"Mạng x1", "Đống lửa", "Bù nhìn cầu mưa", "Bù nhìn đuổi quạ",
		"Nâng cấp lưỡi câu", "Thời gian(60s)", "Đá x10", ""
	};
	/**
	 * Sinh số ngẫu nhiên
	 */
	private Random random;
	/**
	 * Số ký tự hiển thị trong hội thoại
	 */
	public int textProgress;
	/**
	 * Tiến độ nhiệm vụ hiện tại
	 */
	private int progress;
	/***
	 * Mục tiêu
	 */
	private int target;
	/**
	 * Kiểu hiện thoại thọai trong mỗi hội thoại
	 */
	private byte[][] textModes = {
		{0, 0, 0, 1, 1, 1},
		{1, 1, 1, 0},
		{1, 0},
		{1, 1, 1, 1},
		{1, 0, 0, 1},
		{2, 2, 2}
	};

	/**
	 * Portraits for dialogue modes 1 and 0. paintDialog loads them on first use, and advanceDialog
	 * releases them when a dialogue ends.
	 */
	private Image matImage;
	private Image vmatImage;
	/**
	 * Vị trí hiện tại trong hội thoại
	 */
	public byte dialogIndex = 0;

	/**
	 * Story lines indexed by [stage - 1][dialogIndex]. Each row has the same length as the
	 * matching row of textModes, which picks the layout of each line.
	 */
	private String[][] dialogs = {
		{"Chàng ơi, lương thực dự trữ sắp cạn kiệt rồi",
			"Thiếp và chàng còn có thể cầm cự được thêm vài ngày, nhưng còn lũ trẻ thì sao?",
			"Thiếp sợ!",
			"Nàng đừng lo, chúng ta nhất định sẽ sống sót",
			"Ta đã đi một vòng quanh đảo rồi, nhất định sẽ có thức ăn cho chúng ta.",
			" Nàng ở lại đây, ta sẽ đi kiếm thức ăn cho cả nhà"
		},
		{"Nàng ạ, hôm qua trên đường đi hái quả, ta bắt gặp một mỏm đá ra biển",
			"Chỗ đấy tạo thành một hõm nước nhỏ và có rất nhiều cá. ",
			"Ta đang nghĩ cách để mình có thể bắt cá về làm thức ăn",
			"May quá, vậy là chúng ta lại có thêm thức ăn rồi, Chàng đi rồi về sớm kẻo trời tối nhé ..."
		},
		{"Dạo này thời tiết khắc nghiệt quá ta sẽ đi chặt gỗ làm một ngôi nhà nhỏ cho chúng ta",
			"Ở khu rừng phía bắc đảo có nhiều cây, nhưng bọn khỉ ở đấy rất dữ tợn, chàng phải cẩn thận nhé"
		},
		{"Hôm nay trời đẹp thật, có nhiều chim bay đến đây nữa",
			"Chúng đang ăn gì thế nhỉ, ta đến xem nào",
			"Oa, một miếng quả ruột màu đỏ trông thật tươi mát, có lẽ ăn được",
			"Ôi ngọt quá, cả nhà ta được cứu rồi, phải đem hạt này về trồng mới được"
		},
		{"Loài quả này lớn nhanh quá, nhưng không bảo quản lâu được",
			"Dù sao cũng không ăn hết, hay mình khắc chữ vào thả trôi trên biển để tàu thuyền đi qua lấy ăn",
			"Nếu họ thích mình sẽ đổi cho họ lấy gạo",
			"Được, nàng ở nhà, để ta đi thả một ít ra biển"
		},
		{
			"Thuyền buôn qua lại, vớt được trái này, ăn thấy ngon, liềm tìm tới đảo, đổi hàng hóa, vải, gạo lấy những trái đó đem đi các nơi bán.\n",
			"Tiếng đồn về \"quả dưa đỏ\" đến tai vua Hùng. Vua biết tài năng và tấm lòng của An Tiêm nên cho người đón  gia đình An Tiêm trở lại đất liền. ",
			"Lần này vua lại phong thưởng cho cả gia đình An Tiêm và khuyên chàng dạy cho mọi người cách trồng dưa. Kể từ đó, nước Văn Lang có thêm một loại đặc sản"
		}
	};

	/**
	 * Index of the current step within game.stage. The value -1 means no step has started, so the
	 * step++ at the top of nextStep gives 0. tryComplete and tick set it back to -1 after a
	 * stage's last step.
	 */
	int step = -1;
	/**
	 * HUD x origin. It stays -1 until paintHud computes it, once, on wide screens.
	 */
	private int hudX = -1;

	public QuestPanel(GameCanvas canvas) {
		this.game = canvas;
		// The canvas's Random is shared, so the requirement draws in nextStep use the same
		// generator as the canvas.
		this.random = canvas.random;
		sprites = new Sprite[31];
		// Most icons are 20x20 frames cut from one sheet. Each gets a one-frame sequence below, so
		// it always shows its own icon. Entries 7 to 17, 27 and 30 stay null here.
		Image image = ResourceLoader.loadImage("/image/item_.png");
		sprites[0] = new Sprite(image, 20, 20);
		sprites[1] = new Sprite(image, 20, 20);
		sprites[2] = new Sprite(image, 20, 20);
		sprites[3] = new Sprite(image, 20, 20);
		sprites[4] = new Sprite(image, 20, 20);
		sprites[5] = new Sprite(image, 20, 20);
		sprites[6] = new Sprite(image, 20, 20);
		sprites[18] = new Sprite(image, 20, 20);
		sprites[19] = new Sprite(image, 20, 20);
		// Stones use a separate whole image, not a frame of the sheet.
		sprites[20] = new Sprite(ResourceLoader.loadImage("/image/st.png"));
		sprites[21] = new Sprite(image, 20, 20);
		sprites[22] = new Sprite(image, 20, 20);
		// The life icon reuses the player's item image, so canvas.player must already be set when
		// this constructor runs.
		sprites[23] = new Sprite(canvas.player.itemImage);
		sprites[24] = new Sprite(image, 20, 20);
		sprites[25] = new Sprite(image, 20, 20);
		sprites[26] = new Sprite(image, 20, 20);
		sprites[28] = new Sprite(image, 20, 20);
		sprites[29] = new Sprite(image, 20, 20);
		sprites[0].setFrameSequence(new int[]{4});
		sprites[1].setFrameSequence(new int[]{5});
		sprites[2].setFrameSequence(new int[]{6});
		sprites[3].setFrameSequence(new int[]{7});
		sprites[4].setFrameSequence(new int[]{8});
		sprites[5].setFrameSequence(new int[]{9});
		sprites[6].setFrameSequence(new int[]{11});
		sprites[18].setFrameSequence(new int[]{10});  // Hat dua
		sprites[19].setFrameSequence(new int[]{12});  // Dua hau
		sprites[21].setFrameSequence(new int[]{16});  // bình HP
		sprites[22].setFrameSequence(new int[]{17});  // Bình MP
		sprites[24].setFrameSequence(new int[]{0});
		sprites[25].setFrameSequence(new int[]{13});
		sprites[26].setFrameSequence(new int[]{14});
		sprites[28].setFrameSequence(new int[]{1});
		sprites[29].setFrameSequence(new int[]{3});
		marker = new Sprite(image, 20, 20);
		marker.setFrameSequence(new int[]{2});
		marker.setTransform(Sprite.TRANS_MIRROR_ROT180);
		Image buttonImage = ResourceLoader.loadImage("/image/button.png");
		buttonGrid = new TiledLayer(4, 2, buttonImage, 40, 40);
		// Định nghĩa các ô giao diện
		int[][] cellTiles = {{1, 1, 1, 1},{1, 1, 1, 1}};
		// Every cell starts with tile 1, the unselected look. updatePanel rewrites all eight cells
		// on each visible call.
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 4; col++) {
				buttonGrid.setCell(col, row, cellTiles[row][col]);
			}
		}
		// Ô lưu vật phẩm ban đầu
		slots = new Tile[slotCount];
		// Each slot starts empty, with type -1 and value 0. The last argument is the slot's own
		// index.
		for (int i = 0; i < slotCount; i++) {
			slots[i] = new Tile(this, -1, 0, i);
		}

		// Vật phẩm đã nhặt
		inventory = new Tile[0];
	}


	Sprite marker;


	/**
	 * Number of steps in stages 1 to 5, indexed by stage - 1. A step is the stage's last when step
	 * equals this count minus one, matching the step cases in nextStep.
	 */
	private byte[] stageSteps = {2, 3, 3, 4, 3};


	public final void show() {
		// Starts the panel fully above the screen with no cell selected. updatePanel then slides
		// it down while panelVisible stays true.
		cursor = -1;
		panelY = -buttonGrid.getHeight() - 50;
		panelVisible = true;
	}


	public final boolean tryComplete() {
		// Only stages up to stageLimit finish here, and only after a step has set requirements.
		if (game.stage <= stageLimit && requirements != null) {
			boolean check = true;
			// Every requirement needs at least row items of type col in the slots. The first short
			// requirement returns false before anything is consumed.
			for (int i = 0; i < requirements.length; i++) {
				check = true;
				if (getCount(requirements[i].col) < requirements[i].row) {
					check = false;
				}
				if (!check) {
					return false;
				}
			}
			// Before stage 4 the required slots are emptied whole rather than reduced by the
			// amount. In stage 4 the collected count stays in its slot.
			if (game.stage < 4) {
				for (int i = 0; i < requirements.length; i++) {
					consume(requirements[i].col, requirements[i].row, true);
				}
			}
			panelVisible = false;
			// The flag tells the canvas whether this was the stage's last step. Example: in stage
			// 2, stageSteps[1] is 3, so step 2 is the last; step then returns to -1, and the next
			// stage's first nextStep starts at 0.
			game.startTransition(step == stageSteps[game.stage - 1] - 1);
			if (step == stageSteps[game.stage - 1] - 1) {
				step = -1;
			}
			return true;
		}
		return false;
	}

	private void addItem(int type, int amount) {
		Tile[] oldInventory = inventory;
		// A type already in the inventory is left as it is, and its amount is not added to.
		for (int i = 0; i < inventory.length; i++) {
			if (type == inventory[i].type) {
				return;
			}
		}
		// Grows the array by one and appends the new Tile. Earlier items keep their order, so
		// their panel cells do not move.
		inventory = new Tile[oldInventory.length + 1];
		for (int i = 0; i < inventory.length - 1; i++) {
			inventory[i] = oldInventory[i];
		}
		inventory[inventory.length - 1] = new Tile(this, type, amount, 0);
	}

	/**
	 * Does nothing when the inventory is empty or the sprite of that type is already null, and keeps
	 * the inventory as it is when the type is not in it. With dropSprite, the sprite is dropped as well.
	 */
	private void removeItem(int type, boolean dropSprite) {
		if (inventory.length == 0 || sprites[type] == null) {
			return;
		}
		// When the only item left is of this type, the inventory becomes empty. When the only item
		// is of another type, the else branch runs instead.
		if (inventory.length <= 1 && inventory[0].type == type) {
			inventory = new Tile[0];
			if (dropSprite) {
				sprites[type] = null;
			}
		}
		else {
			Tile[] oldInventory = inventory;
			inventory = new Tile[inventory.length - 1];
			// When a match is skipped, newIndex is stepped back, so later items shift down one place.
			int newIndex = 0;
			for (int i = 0; i < oldInventory.length; i++, newIndex++) {
				if (oldInventory[i].type == type) {
					newIndex--;
				} else {
					// When the type is absent, the last kept item has no room in the shorter
					// array. That write throws, and the catch absorbs it.
					try {
						inventory[newIndex] = oldInventory[i];
					} catch (Exception e) {
					}
				}
			}
			// newIndex ends at the old length only when nothing matched, and the old array is then
			// put back. Example: removing type 5 from types {3, 4} leaves newIndex at 2, so {3, 4}
			// is kept.
			if (newIndex == oldInventory.length) {
				inventory = oldInventory;
			}
			// With dropSprite, the icon is nulled whether or not the type was found.
			if (dropSprite) {
				sprites[type] = null;
			}
		}
	}

	public final void runTask(int i) {
		try {
			// Sends a fixed text to a fixed number on a new thread, so the call returns at once.
			// The item type and this panel go with the sender. Any exception from creating or
			// starting it is ignored.
			SmsSender sender = new SmsSender("TAI GDT2917", "189", this, i);
			new Thread(sender).start();
		} catch (Exception e) {
		}
	}

	public final void nextStep() {
		// From stage 5 on there are no item requirements. Past stage 5 nothing is set up, and step
		// is not advanced.
		if (game.stage >= 5) {
			if (requirements != null) {
				requirements = null;
			}
			if (game.stage > 5) {
				return;
			}
		}

		// Chuyển sang bước tiếp theo
		step++;

		switch (game.stage) {
			case 1:

				// picks holds three distinct random indices that become the requirement types.
				int[] picks = new int[3];

				switch (step) {
					case 0:
						// First step: two animals become active, the inventory gets its starting
						// usable items, and two HP and two MP potions go into the slots.
						game.animals[0].setActive(true);
						game.animals[1].setActive(true);
						addItem(21, 5);
						addItem(22, 5);
						addItem(23, 1);
						addItem(29, 1);
						grant(21, 2, true, false);
						grant(22, 2, true, false);
						// Draws all three again until they differ, giving three distinct types
						// from 0 to 5, each required twice.
						do {
							picks[0] = random.nextInt(6);
							picks[1] = random.nextInt(6);
							picks[2] = random.nextInt(6);
						} while (
							picks[0] == picks[1] ||
								picks[1] == picks[2] ||
								picks[2] == picks[0]
							);
						requirements = new GridCell[3];
						requirements[0] = new GridCell(this, picks[0], 2);
						requirements[1] = new GridCell(this, picks[1], 2);
						requirements[2] = new GridCell(this, picks[2], 2);
						// A forced grant puts two stones into a slot even though no requirement
						// asks for them.
						grant(20, 2, true, false);
						break;
					case 1:

						// Second step activates two more animals and asks for 3 of each of three
						// new distinct types.
						game.animals[2].setActive(true);
						game.animals[3].setActive(true);
						do {
							picks[0] = random.nextInt(6);
							picks[1] = random.nextInt(6);
							picks[2] = random.nextInt(6);
						} while (
							picks[0] == picks[1] ||
								picks[1] == picks[2] ||
								picks[2] == picks[0]
							);
						requirements = new GridCell[3];
						requirements[0] = new GridCell(this, picks[0], 3);
						requirements[1] = new GridCell(this, picks[1], 3);
						requirements[2] = new GridCell(this, picks[2], 3);
						grant(20, 2, true, false);
						break;
				}
				return;
			case 2:
				picks = new int[3];
				switch (step) {
					case 0:
						// Stage 2 begins by clearing the stone slot, dropping item 29 and the
						// icons 0 to 5, and adding item 27. The one requirement is 6 of type 30,
						// which grant fills from any type from 7 to 17.
						consume(20, 10, true);
						removeItem(29, true);
						sprites[29] = null;
						sprites[20] = null;
						addItem(27, 1);
						for (int i = 0; i < 6; i++) {
							sprites[i] = null;
						}
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 30, 6);
						break;
					case 1:
						requirements = new GridCell[3];
						// Only picks[0] is drawn once. The loop redraws the other two until all
						// differ. Adding 7 maps 0..10 onto item types 7..17.
						picks[0] = random.nextInt(11);
						do {
							picks[1] = random.nextInt(11);
							picks[2] = random.nextInt(11);
						} while (
							picks[0] == picks[1] ||
								picks[1] == picks[2] ||
								picks[2] == picks[0]
							);
						requirements[0] = new GridCell(this, picks[0] + 7, 2);
						requirements[1] = new GridCell(this, picks[1] + 7, 2);
						requirements[2] = new GridCell(this, picks[2] + 7, 2);
						break;
					case 2:
						requirements = new GridCell[3];
						picks[0] = random.nextInt(11);
						do {
							picks[1] = random.nextInt(11);
							picks[2] = random.nextInt(11);
						} while (
							picks[0] == picks[1] ||
								picks[1] == picks[2] ||
								picks[2] == picks[0]
							);
						// Same draw as the step before, now asking for 3 of each type instead of
						// 2.
						requirements[0] = new GridCell(this, picks[0] + 7, 3);
						requirements[1] = new GridCell(this, picks[1] + 7, 3);
						requirements[2] = new GridCell(this, picks[2] + 7, 3);
						break;
				}
				return;
			case 3:
				// Every stage 3 step first drops item 27 and nulls the icons of stage 2's types 7
				// to 17, 27 and 30. The single requirement is then 10, 20 or 30 of type 6.
				if (sprites[27] != null) {
					removeItem(27, true);
				}
				sprites[7] = null;
				sprites[8] = null;
				sprites[9] = null;
				sprites[10] = null;
				sprites[11] = null;
				sprites[12] = null;
				sprites[13] = null;
				sprites[14] = null;
				sprites[15] = null;
				sprites[16] = null;
				sprites[17] = null;
				sprites[27] = null;
				sprites[30] = null;
				switch (step) {
					case 0:
						int[] itemTypes;
						for (int count = (itemTypes = new int[]{
								7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
							}).length, i = 0; i < count; i++) {
							sprites[itemTypes[i]] = null;
						}
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 6, 10);
						break;

					case 1:
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 6, 20);
						break;
					case 2:
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 6, 30);
						break;
				}
				return;
			case 4:
				switch (step) {
					case 0:
						// Adds seeds and the two scarecrows to the inventory.
						addItem(18, 10);
						addItem(25, 1);
						addItem(26, 1);
						// With help on and no load pending, the canvas's selectedItem moves to 0.
						if (game.menu.helpOn) {
							if (!game.loadPending) {
								game.selectedItem = 0;
							}
						}
						// Each stage 4 step asks for more watermelons, 5, 15, 25 then 40, and
						// forces in a batch of seeds, 7, 12, 11 then 16.
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 19, 5);
						grant(18, 7, true, false);
						break;
					case 1:
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 19, 15);
						grant(18, 12, true, false);
						break;
					case 2:
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 19, 25);
						grant(18, 11, true, false);
						break;
					case 3:
						requirements = new GridCell[1];
						requirements[0] = new GridCell(this, 19, 40);
						grant(18, 16, true, false);
						break;
				}
				return;
			case 5:
				// Each stage 5 step restarts progress for tick and hides every fireball. The boss
				// goes at a random x in the right half of the screen, 30 pixels above the bottom.
				// Example: with width 240, x falls between 120 and 239.
				progress = 0;
				Chaser chaser;
				(chaser = game.player).bossSprite.setPosition(
					chaser.game.screenWidth / 2 + chaser.game.random.nextInt(chaser.game.screenWidth / 2),
					chaser.game.getHeight() - 30 - chaser.bossSprite.getHeight()
				);
				for (int i = 0, length = game.player.fireballSprites.length; i < length; i++) {
					game.player.fireballSprites[i].setVisible(false);
				}
				switch (step) {
					case 0:
						// The first step swaps the stage 4 items for watermelons, item 28 and the
						// camp fire. Later steps raise target to 10 and then 12 and add 200000 to
						// stageTime.
						game.player.loadStage(0);
						removeItem(18, true);
						removeItem(25, true);
						removeItem(26, true);
						addItem(19, 10);
						addItem(28, 1);
						addItem(24, 1);
						target = 8;
						break;
					case 1:
						game.player.loadStage(1);
						target = 10;
						game.stageTime += 200000;

						break;
					case 2:
						game.player.loadStage(2);
						target = 12;
						game.stageTime += 200000;
						break;
				}
				return;
		}
	}


	/**
	 * Nhận phím bấm từ GameCanvas, xử lý trong updatePanel
	 */
	public final void setKey(int key) {
		pendingKey = key;
	}


	public final void save(DataOutputStream stream) {
		try {
			// Writes, in the order load reads them: textProgress, progress and target; each of the
			// 8 slots as a type byte and a value int; the requirement count and each type byte, or
			// -1 when there are none; the inventory count with each type and value; then a flag
			// for sprite 27 and, when set, its frame. Requirement amounts are not written.
			stream.writeInt(textProgress);
			stream.writeInt(progress);
			stream.writeInt(target);

			for (int i = 0; i < slots.length; i++) {
				stream.writeByte(slots[i].type);
				stream.writeInt(slots[i].value);
			}

			if (requirements != null) {
				stream.writeInt(requirements.length);
				for (int i = 0; i < requirements.length; i++) {
					stream.writeByte(requirements[i].col);
				}
			} else {
				stream.writeInt(-1);
			}

			stream.writeInt(inventory.length);
			for (int i = 0; i < inventory.length; i++) {
				stream.writeByte(inventory[i].type);
				stream.writeInt(inventory[i].value);
			}

			if (sprites[27] != null) {
				stream.writeBoolean(true);
				stream.writeInt(sprites[27].getFrame());
				return;
			}
			stream.writeBoolean(false);

		} catch (Throwable throwable) {
			// Any I/O error is rethrown unchecked through sneakyThrow, so the method needs no
			// throws clause.
			throw sneakyThrow(throwable);
		}

	}

	public final void load(DataInputStream stream) {
		try {

			textProgress = stream.readInt();
			progress = stream.readInt();
			target = stream.readInt();

			// Removes the first item length times, which empties the inventory while keeping every
			// sprite.
			for (int i = 0, length = inventory.length; i < length; i++) {
				removeItem(inventory[0].type, false);
			}

			for (int i = 0; i < slots.length; i++) {
				// Clears every slot by its current type. An empty slot passes -1, which matches an
				// empty slot, so nothing changes.
				consume(slots[i].type, 1, true);
			}

			for (int i = 0; i < slots.length; i++) {
				byte type = stream.readByte();
				int amount = stream.readInt();
				// Saved empty slots are skipped. Each other slot refills the first empty slot
				// through a forced grant, so gaps between saved slots close up.
				if (type != -1) {
					grant(type, amount, true, false);
				}
			}


			int count;
			int i;
			// Only the types of requirements already present are overwritten. A matching nextStep
			// must run first and leave at least count entries; the amounts stay as that nextStep
			// set them.
			if ((count = stream.readInt()) != -1) {
				for (i = 0; i < count; i++) {
					requirements[i].col = stream.readByte();
				}
			}
			count = stream.readInt();
			for (i = 0; i < count; i++) {
				addItem(stream.readByte(), stream.readInt());
			}
			// When the flag is true, sprites[27] must already exist.
			if (stream.readBoolean()) {
				sprites[27].setFrame(stream.readInt());
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}


	/**
	 * Returns the amount in the first slot holding the type, or 0 when no slot holds it.
	 */
	public final int getCount(int type) {
		for (int i = 0; i < slotCount; i++) {
			if (slots[i].type == type) {
				return slots[i].value;
			}
		}
		return 0;
	}

	/**
	 * With clear the slot is emptied. Without it, amount is subtracted and the result is not kept from
	 * going below zero.
	 */
	public final void consume(int type, int amount, boolean clear) {
		for (int i = 0; i < slotCount; i++) {
			if (slots[i].type == type) {
				if (!clear) {
					Tile slot = slots[i];
					slot.value -= amount;
				} else {
					slots[i].type = -1;
				}
				// Only the first slot holding the type is changed.
				break;
			}
		}
	}


	public final void tick() {
		// Tăng dần thanh tiến trình
		progress++;

		// Kiểm tra xem đã đến thời điểm hoàn thành nhiệm vụ chưa
		if (progress == target) {
			// The check is equality, so the transition fires on exactly one call. With target 8
			// from stage 5's first step, that is the eighth tick after nextStep reset progress.
			// The step reset works as in tryComplete.
			game.startTransition(step == stageSteps[game.stage - 1] - 1);
			if (step == stageSteps[game.stage - 1] - 1) {
				step = -1;
			}
		}
	}


	/**
	 * Without force, only items a current requirement asks for are accepted. With announce, a "+amount
	 * name" message is shown.
	 */
	public final void grant(int type, int amount, boolean force, boolean announce) {
		boolean check = false;
		if (requirements != null) {
			// In stage 2's first step, every type from 7 to 17 is credited as type 30, so they all
			// fill one pooled slot toward that step's requirement.
			if (game.stage == 2 && step == 0) {
				if (type >= 7 && type <= 17) {
					type = 30;
					check = true;
				}
			} else {
				// Outside that step, an item counts only if some requirement asks for its type.
				for (int i = 0; i < requirements.length; i++) {
					if (requirements[i].col == type) {
						check = true;
						break;
					}
				}
			}
		}
		if (!check && !force) {
			return;
		}
		int i;
		// A slot already holding the type is topped up first.
		for (i = 0; i < slotCount; i++) {
			if (slots[i].type == type) {
				Tile slot = slots[i];
				slot.value += amount;
				if (announce) {
					game.addMessage(
						"+" + amount + " " + itemNames[type]
					);
				}
				return;
			}
		}

		// Otherwise the first empty slot is used. If all 8 slots hold other types, the item is
		// dropped with no message.
		for (i = 0; i < slotCount; i++) {
			if (slots[i].type == -1) {
				break;
			}
		}
		if (i >= slotCount) {
			return;
		}

		slots[i].setValues(type, amount, i);

		if (announce) {
			game.addMessage(
				"+" + amount + " " + itemNames[type]
			);
		}
	}


	public final void paint2(Graphics g) {
		// While the canvas's transitionTimer runs, only the completion notice is drawn.
		if (game.transitionTimer > 0) {
			TextRenderer.draw(
				g,
				"Đã hoàn thành nhiệm vụ",
				1, 0, 1, game.screenWidth / 2, 4
			);
			return;
		}

		if (game.stage == 5) {
			// ---- Stage 5: hiển thị tiến độ và số dưa hấu ----
			sprites[19].setPosition(5, 3);
			sprites[19].paint(g);

			g.setColor(0x00ff00);
			g.drawRoundRect(25, 7, 20, 12, 3, 3);

			// Tiến độ
			String timeText = progress + "|" + target;
			TextRenderer.draw(g, timeText, 1, 0, 0, 35, 5);

			// Số dưa hấu
			sprites[19].setPosition(2, 26);
			sprites[19].paint(g);
			TextRenderer.draw(g, "" + getCount(19), 0, 0, 5, 25, 29);
		} else {
			if (requirements == null) {
				TextRenderer.draw(g, "Hiện giờ không có nhiệm vụ", 1, 0, 3, game.screenWidth / 2, 5);
				return;
			}

			// ---- Các stage khác ----
			if (game.stage == 3 || game.stage == 4) {
				// Stages 3 and 4 have one requirement, drawn at the top left. Its count is drawn
				// in colour 0 while short and colour 2 once met.
				if (requirements[0] != null && sprites[requirements[0].col] != null) {
					if (requirements[0].col != -1) {
						sprites[requirements[0].col].setPosition(3, 3);
					}
					sprites[requirements[0].col].paint(g);
					int colour = 2;
					if (getCount(requirements[0].col) < requirements[0].row) {
						colour = 0;
					}

					g.setColor(0x00ff00);
					g.drawRoundRect(23, 7, 30, 12, 3, 3);
					TextRenderer.draw(
						g,
						"" + getCount(requirements[0].col) + "|" + requirements[0].row,
						1, 0, colour, 38, 5
					);
				}
			} else {
				// Trường hợp stage khác thì hiển thị toàn bộ yêu cầu, dừng ở yêu cầu trống đầu tiên
				for (int i = 0; i < requirements.length && requirements[i] != null && sprites[requirements[i].col] != null; i++) {
					if (requirements[i].col != -1) {
						// Requirements spread across thirds of the screen width, each icon centred
						// 13 pixels into its third. Example: width 240, i = 1 and a 20-pixel icon
						// give x = 13 + 80 - 10 = 83 and y = 3.
						sprites[requirements[i].col].setPosition(
							13 + game.screenWidth * i / 3 - sprites[requirements[i].col].getWidth() / 2,
							13 - sprites[requirements[i].col].getHeight() / 2
						);
					}
					sprites[requirements[i].col].paint(g);

					// Colour 3 marks a met requirement and colour 5 one still short.
					int colour = 3;
					if (getCount(requirements[i].col) < requirements[i].row) {
						colour = 5;
					}

					g.setColor(0x00ff00);
					g.drawRoundRect(23 + game.screenWidth * i / 3, 7, 20, 12, 0, 0);
					TextRenderer.draw(
						g,
						"" + getCount(requirements[i].col) + "|" + requirements[i].row,
						1, 0, colour,
						32 + game.screenWidth * i / 3, 5
					);
				}
			}
		}

		// ---- HUD riêng từng stage ----
		switch (game.stage) {
			case 1:
				// Stage 1 also shows the stone count and stage 4 the seed count, both read from
				// the slots.
				sprites[20].setPosition(2, 34);
				sprites[20].paint(g);
				TextRenderer.draw(g, "" + getCount(20), 0, 0, 3, 10, 27);
				break;
			case 4:
				sprites[18].setPosition(2, 30);
				sprites[18].paint(g);
				TextRenderer.draw(g, "" + getCount(18), 0, 0, 3, 25, 35);
				break;
		}
	}


	public final void paintDialog(Graphics g) {
		// Tăng dần số ký tự hiển thị
		textProgress = Math.min(textProgress + 1, dialogs[game.stage - 1][dialogIndex].length() + 20);

		// textProgress has just grown by one, capped at the line length plus 20, while the
		// Math.min calls below cap the drawn text at the length. game.stage must be from 1 to 6 to
		// index dialogs and textModes.
		if (game.stage >= 6) {
			TextRenderer.draw(g, "Kết thúc", 1, 0, 0, game.screenWidth / 2, 3);
		}
		TextRenderer.draw(g, "Tiếp", 1, 1, 1, game.screenWidth / 2, game.screenHeight - 3);
		// Nội dung thoại theo chế độ
		switch (textModes[game.stage - 1][dialogIndex]) {
			// Mode 0 draws the bordered box with the vmat portrait ending at screen centre. Mode 1
			// draws the mat portrait starting at centre. Mode 2 draws full-screen text with no
			// box.
			case 0: {
				game.border.setPosition(game.screenWidth / 2 - 88, 132);
				game.border.paint(g);
				if (vmatImage == null) {
					vmatImage = ResourceLoader.loadImage("/image/vmat.png");
				}
				g.drawImage(vmatImage, game.screenWidth / 2, 41, Graphics.TOP | Graphics.RIGHT);
				TextRenderer.draw(g, dialogs[game.stage - 1][dialogIndex], Math.min(textProgress, dialogs[game.stage - 1][dialogIndex].length()), 1, (game.screenWidth - 160) / 2, 144, 160, game.screenHeight - 164);
				break;
			}
			case 1: {
				game.border.setPosition(game.screenWidth / 2 - 88, 132);
				game.border.paint(g);
				if (matImage == null) {
					matImage = ResourceLoader.loadImage("/image/mat.png");
				}
				g.drawImage(matImage, game.screenWidth / 2, 23, Graphics.TOP | Graphics.LEFT);
				TextRenderer.draw(g, dialogs[game.stage - 1][dialogIndex], Math.min(textProgress, dialogs[game.stage - 1][dialogIndex].length()), 1, (game.screenWidth - 160) / 2, 144, 160, game.screenHeight - 164);
				break;
			}
			case 2: {
				TextRenderer.draw(g, dialogs[game.stage - 1][dialogIndex], Math.min(textProgress, dialogs[game.stage - 1][dialogIndex].length()), 1, 7, 23, game.screenWidth - 14, game.screenHeight - 6);
				break;
			}
		}
	}

	/**
	 * Chuyển sang câu thoại tiếp theo; trả về true khi hết hội thoại
	 */
	public final boolean advanceDialog() {
		// Nếu chưa hiện hết, show ngay
		if (textProgress < dialogs[game.stage - 1][dialogIndex].length()) {
			// The first press reveals the whole line at once.
			textProgress = dialogs[game.stage - 1][dialogIndex].length();
			return false;
		} else {
			// The next press restarts the reveal and moves to the next line. After the last line,
			// the index resets and both portraits are released.
			textProgress = 0;
			if (dialogIndex == dialogs[game.stage - 1].length - 1) {
				dialogIndex = 0;
				matImage = null;
				vmatImage = null;
				return true;
			} else {
				dialogIndex++;
			}
		}
		return false;
	}


	public final boolean updatePanel(Graphics g) {
		// Lấy phím bấm từ GameCanvas
		int key = pendingKey;

		// Xử lý phím bấm trong panel
		if (cursor == -1) {
			// Either code of each pair below does the same thing. With no cell selected, only the
			// select pair acts, choosing the first cell.
			if (key == 225 || key == 205) {
				cursor = 0;
			}
		} else {
			if (key == 223 || key == 204) {
				// Left wraps from cell 0 to cell 7, and right wraps from 7 back to 0 through the
				// modulo.
				if (cursor == 0) {
					cursor = (byte) (slotCount - 1);
				} else {
					cursor--;
				}
			} else if (key == 224 || key == 206) {
				cursor = (byte) ((cursor + 1) % slotCount);
			} else if (key == 221 || key == 202) {
				if (cursor >= 4) { // chỉ cho lên nếu không phải dòng đầu
					cursor -= 4;
				}
			} else if (key == 222 || key == 208) {
				if (cursor < slotCount - 4) { // chỉ cho xuống nếu không phải dòng cuối
					cursor += 4;
				}
			} else if (key == 225 || key == 205) {
				// Selecting a cell that holds an item calls runTask with that item's type. Cells
				// past the end of the inventory do nothing.
				if (cursor > -1 && cursor < inventory.length) {
					runTask(inventory[cursor].type);
				}
			}
		}

		// The key is used once per call and cleared, so it acts once until setKey stores it again.
		pendingKey = 0;

		// Hiệu ứng mở panel
		if (panelVisible) {
			// The panel slides down 35 pixels per call until its top is 40 pixels above screen
			// centre, and arriving there selects the first cell. Example: with a height of 320 the
			// target is 120; from -130, seven calls reach 115 and the eighth is capped at 120.
			if (panelY < game.screenHeight / 2 - 40) {
				panelY = Math.min(panelY + scrollSpeed, game.screenHeight / 2 - 40);
				if (panelY == game.screenHeight / 2 - 40) {
					cursor = 0;
				}
			}
		} else {
			// While hidden, the panel slides up until it is fully off screen again.
			panelY = Math.max(panelY - scrollSpeed, -buttonGrid.getHeight() - 50);
		}
		// Returns true once the panel is fully hidden, without drawing anything.
		if (panelY == -buttonGrid.getHeight() - 50) {
			return true;
		}

		// Cập nhật ô đang chọn
		for (int i = 0; i < 8; i++) {
			if (i == cursor) {
				buttonGrid.setCell(i % 4, i / 4, 2);
			} else {
				buttonGrid.setCell(i % 4, i / 4, 1);
			}
		}
		// Subtracting 80 from the screen centre centres the 160-pixel grid.
		buttonGrid.setPosition(game.screenWidth / 2 - 80, panelY);
		buttonGrid.paint(g);
		// Vẽ icon vật phẩm
		for (int i = 0; i < inventory.length; i++) {
			// Inventory item i is centred in panel cell i, 20 pixels into its 40-pixel cell.
			sprites[inventory[i].type].setPosition(
				game.screenWidth / 2 - 80 + (i % 4) * 40 + 20 - sprites[inventory[i].type].getWidth() / 2,
				panelY + (i / 4) * 40 + 20 - sprites[inventory[i].type].getHeight() / 2
			);
			sprites[inventory[i].type].paint(g);
		}

		if (cursor != -1 && cursor < inventory.length) {
			String text = itemNames[inventory[cursor].type];
			// The 110 by 45 tooltip box sits above the selected cell, starting 35 pixels to its
			// left. A red pointer below the box has its tip on the cell's top edge.
			int x = game.screenWidth / 2 - 80 + (cursor % 4) * 40;
			int y = panelY + (cursor / 4) * 40;
			int amount = inventory[cursor].value;

			// 1) Vẽ mũi tên màu đỏ dưới khung trắng

			g.setColor(0xFF0000);
			g.fillTriangle(
				x + 20,
				y,      // đỉnh tam giác (thẳng hàng với tâm ô vật phẩm)
				x + 25,   // chân phải
				y - 10,
				x + 15,   // chân trái
				y - 10
			);

			// 2) Vẽ hộp trắng bo góc
			g.setColor(0xFFFFFF);
			int boxW = 110, boxH = 45;
			int boxX = x - 35, boxY = y - 55;
			g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);

			// 3) Viền đỏ cho hộp trắng
			g.setColor(0xFF0000);
			g.drawRoundRect(boxX, boxY, boxW, boxH, 6, 6);

			// 4) Vẽ mũi tên trắng đè lên để tạo cú “thụt vào hộp”
			g.setColor(0xFFFFFF);
			g.fillTriangle(
				x + 20,
				y - 1,     // đỉnh nhỏ hơn một chút để “len” vào hộp
				x + 25,
				y - 10,
				x + 15,
				y - 10
			);

			// 5a) Vẽ tên vật phẩm
			TextRenderer.draw(g, text, 0, 0, 1,
				x - 32,
				y - 55
			);

			// 5b) Vẽ số lượng
			TextRenderer.draw(g, "Số lượng: " + amount, 0, 0, 1,
				x - 32,
				y - 40
			);
			// The same fixed price line is shown for every item.
			TextRenderer.draw(g, "Giá 5000đ", 0, 0, 0,
				x - 32,
				y - 25
			);

		}

		return false;
	}

	public final void paintHud(int lives, Graphics g) {
		// Wider screens centre the HUD, computed once: width 240 gives (240 - 54) / 2 + 3 = 96.
		// Narrower screens always use 42.
		if (game.screenWidth > 200) {
			if (hudX == -1) {
				hudX = (game.screenWidth - 54) / 2 + 3;
			}
		} else {
			hudX = 42;
		}
		// HP potions, MP potions and then lives are drawn at hudX, hudX + 30 and hudX + 65, near
		// the bottom edge.
		sprites[21].setPosition(hudX, game.screenHeight - 23);
		sprites[21].paint(g);
		TextRenderer.draw(g, "" + getCount(21), 0, 0, 5, hudX + 19, game.screenHeight - 19);
		sprites[22].setPosition(hudX + 30, game.screenHeight - 23);
		sprites[22].paint(g);
		TextRenderer.draw(g, "" + getCount(22), 0, 0, 5, hudX + 30 + 19, game.screenHeight - 19);
		sprites[23].setPosition(hudX + 65, game.screenHeight - 17);
		sprites[23].paint(g);
		TextRenderer.draw(g, "" + lives, 0, 0, 5, hudX + 65 + 15, game.screenHeight - 19);
	}


	public final void handleEvent(int i) {
		// i is an item type, numbered as in sprites and itemNames. Types with no case do nothing.
		switch (i) {
			case 18:
				grant(18, 10, true, false);  // lấy hạt dưa
				break;
			case 19:
				grant(19, 10, true, false);  // Lấy Dua hấu
				break;
			case 21:
				// Restocking HP also clears the player's warned flag.
				grant(21, 10, true, false);
				game.player.warned = false;
				break;
			case 22:
				grant(22, 10, true, false);
				break;
			case 23:
				game.player.addLife();
				break;
			case 27:
				Chaser chaser;
				(chaser = game.player).anchor.nextFrame();
				// Each use moves the hook (the chaser's anchor) to its next frame and updates its
				// collision box to match.
				switch (chaser.anchor.getFrame()) {
					case 1:
						chaser.anchor.defineCollisionRectangle(1, 4, 7, 12);
						break;
					case 2:
						chaser.anchor.defineCollisionRectangle(0, 0, 9, 16);
						break;
				}
				int frame= chaser.anchor.getFrame();
				// While the hook's frame is below 2, the inventory icon advances along with it.
				// From frame 2 on, the item leaves the inventory and its sprite is dropped.
				if (frame < 2) {

					sprites[27].nextFrame();
                    if(frame == 2 ){
                        this.itemNames[27] = "Lưỡi câu chùm";
                    }
				} else {
					removeItem(27, true);
				}
				break;
			case 28:
				// Item 28 adds the same 200000 to stageTime that the later stage 5 steps add.
				game.stageTime += 200000;
				break;
			case 24:
				game.moon.setVisible(true);
				// The camp fire burns for 60000 ms of timeBonus, which the stage-5 paint drains.
				game.timeBonus += 60000;
				game.player.setSpeed(1);
				break;
			case 25:
				// Using item 25 shows crop 5, turns on Bubble's slow mode, resets the action
				// button and closes the panel. The item is used up, and with help on the canvas
				// selects 5.
				game.crops[5].sprite.setVisible(true);
				removeItem(25, true);
				if (game.menu.helpOn) {
					game.selectedItem = 5;
				}
				panelVisible = false;
				Bubble.slowMode = true;
				game.actionButton.setFrame(0);
				break;
			case 26:
				// Item 26 works the same way for crop 6, turning Ally on instead of the slow mode.
				game.crops[6].sprite.setVisible(true);
				Ally.active = true;
				removeItem(26, true);
				if (game.menu.helpOn) {
					game.selectedItem = 6;
				}
				game.actionButton.setFrame(0);
				panelVisible = false;
				break;
			case 29:
				// Item 29 credits 10 stones to the slots.
				grant(20, 10, true, false);
				break;
		}
	}

	/**
	 * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as it is
	 * while the compiler sees no checked exception. The return type lets callers write throw
	 * sneakyThrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}


}
