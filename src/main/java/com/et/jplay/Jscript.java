/*
 * Interprets the record's bytecode: execute reads one opcode byte at a time from the current
 * position until the data ends, a top-level return runs, or a jump to another movie occurs. Values
 * sit on a static 20-slot Object stack shared by every script, with integers and booleans as
 * Integer and null read as 0. Globals live in Jlib.m_globals under names looked up in
 * Jlib.m_codesym. sysCall and sysSet map builtin ids onto sprite, sound, mouse and frame state.
 * Frame jumps are reported through m_goframe, m_golib and m_label.
 */
package com.et.jplay;

public class Jscript extends Jrec {

	static final int opAdd = 1;
	static final int opMul = 20;
	static final int opSub = 34;
	static final int opDiv = 12;
	static final int opPushUint = 31;
	static final int opPushOne = 28;
	static final int opPushZero = 32;
	static final int opPushNil = 27;
	static final int opVarLocalPush = 41;
	static final int opVarLocalSet = 42;
	static final int opVarGlobalPush = 37;
	static final int opVarGlobalSet = 38;
	static final int opVarPropPush = 39;
	static final int opVarPropSet = 40;
	static final int opGoto = 16;
	static final int opBranchFalse = 3;
	static final int opEq = 13;
	static final int opLt = 19;
	static final int opLe = 18;
	static final int opGt = 17;
	static final int opGe = 14;
	static final int opNeq = 22;
	static final int opNop = 0;

	static final int opPushSymbol = 30;
	static final int opCallFn = 5;
	static final int opCall = 4;
	static final int opCallSys = 7;
	static final int opCallFnSys = 6;
	static final int opGoFrame = 15;
	static final int opReturn = 33;
	static final int opWait = 44;
	static final int opVarSysSet = 43;
	static final int opVarArgPush = 35;
	static final int opVarArgSet = 36;
	
	static final int opPushString = 29;
	static final int opClearGlobals = 45;

	static final int opAnd = 2;
	static final int opOr = 26;
	static final int opNot = 25;
	static final int opNewObject = 24;
	static final int opNewArray = 23;
	
	static final int opCat = 8;
	static final int opCons = 9;
	static final int opConsNil = 10;
	static final int opContains = 11;
	
	static final int opNeg = 21;
	
	
	static final int I_loch = 0;
	static final int I_locv = 1;
	static final int I_movierate = 2;
	static final int I_puppet = 3;
	static final int I_membernum = 4;
	static final int I_volume = 5;
	static final int I_colordepth = 6;
	static final int I_soundenabled = 7;
	static final int I_cursor = 8;
	static final int I_pause = 9;
	static final int I_put = 10;
	static final int I_puppetsound = 11;
	static final int I_puppetsprite = 12;
	static final int I_soundfadein = 13;
	static final int I_soundfadeout = 14;
	static final int I_soundstop = 15;
	static final int I_abs = 16;
	static final int I_doubleclick = 17;
	static final int I_frame = 18;
	static final int I_marker = 19;
	static final int I_movie = 20;
	static final int I_mousedown = 21;
	static final int I_mouseh = 22;
	static final int I_mousev = 23;
	static final int I_param = 24;
	static final int I_paramcount =25;
	static final int I_soundbusy = 26;
	static final int I_quit = 27;
	static final int I_currentspritenum = 28;
	static final int I_gotonetpage = 29;
	static final int I_visible = 30;
	
	/**
	 * A push beyond this capacity drops the value through error().
	 */
	static final int STACKN = 20;

	
	Object pop() {
		return m_sp==0? null : m_stack[--m_sp];
	}

	String popString() {
		Object o = pop();
		return o==null? null : o.toString();
	}


	/**
	 * An empty stack or a nil value gives 0.
	 */
	int popInt() {
		Integer in = (Integer)pop();
		return in==null? 0 : in;
	}

	Jsprite popSprite() {
		int i = popInt();
		return m_lib.sprite(i);
	}



	void unimpl() {
	}

	void error() {

	}

	/**
	 * The stack and the frame target are reset on each call, but decoding starts from the current
	 * cursor.
	 */
	void execute() {
		if (m_stack==null) {
			m_stack = new Object[STACKN];
		}
		m_goframe = null;
		m_sp = m_bp = 0;
		for (;;) {
			int ip;
			int nsym;
			String s;
			if (posGet() >= m_b.length) {
				return;
			}
			int op = getU8();
			switch (op) {

			// Pushes null, which popInt reads as 0.
			case opPushZero:
				push(null);
				break;

			case opVarGlobalPush:
				nsym = getu();
				s = symbolName(nsym);
				Object o = s == null? null : Jlib.m_globals.get(s);
				push(o);
				break;

			case opVarGlobalSet:
				nsym = getu();
				s = symbolName(nsym);
				o = pop();
				// A nil value is stored as 0.
				if (o==null) o = m_zero; 
				if (s != null) {
					Jlib.m_globals.put(s, o);
				}
				break;

			case opVarLocalPush:
				nsym = getu();
				// Slots are indexed from m_bp; an index out of range pushes null so that the stack
				// depth stays as expected.
				if (nsym < 0 || m_bp+nsym >= m_stack.length) {
					error();
					push(null);
				} else {
					push(m_stack[m_bp+nsym]);
				}
				break;

			case opVarLocalSet:
				o = pop();
				nsym = getu();
				if (nsym < 0 || m_bp+nsym >= m_stack.length) {
					error();
					break;
				}
				// Pads with nulls until the slot exists: with m_sp = m_bp = 0 and nsym = 2, three
				// nulls are pushed and slot 2 is then overwritten.
				while (nsym>=(m_sp-m_bp)) {
					push(null); 
				}
				m_stack[m_bp+nsym] = o;
				break;
				
			case opLt:
				pushBool(compare()<0);
				break;

			case opLe:
				pushBool(compare()<=0);
				break;

			case opGe:
				pushBool(compare()>=0);
				break;

			case opEq:
				pushBool(compare()==0);
				break;

			case opNeq:
				pushBool(compare()!=0);
				break;

			case opGt:
				pushBool(compare()>0);
				break;

			case opMul:
				pushInt(popInt()*popInt());
				break;

			case opAdd:
				pushInt(popInt()+popInt());
				break;

			case opSub:
				{
					// The right operand is on top, so pushing 7 and then 3 yields 4.
					int i2 = popInt();
					pushInt(popInt()-i2);
				}
				break;

			case opDiv:
				{
					int i2 = popInt();
					// A zero divisor counts as 1, so 9/0 gives 9.
					if (i2 ==0) i2 = 1;
					pushInt(popInt()/i2);
				}
				break;

			case opNeg:
				pushInt(-popInt());
				break;

			case opOr:
				// These are bitwise, which acts as logical or/and on 0/1 values.
				pushInt(popInt() | popInt());
				break;

			case opAnd:
				pushInt(popInt() & popInt());
				break;

			case opCallSys:
				nsym = getu();
				sysCall(nsym);
				break;
				
			case opNot:
				pushBool(popInt()==0);
				break;

			case opReturn:
				// m_bp is only ever set to 0 here, so clearing the frame empties the stack and
				// execution ends.
				while (m_sp>m_bp) {
					pop();
				}
				if (m_sp==0) {
					return;
				} else {
					unimpl();
				}
				break;

			case opPushUint:
				int n = getu();
				pushInt(n);
				break;

			case opPushOne:
				push(m_one);
				break;

			case opPushString:
				n = getu();
				s = getString(n);
				push(s);
				break;
				
			case opBranchFalse:
				// The jump offset is signed and measured from the position before the 16-bit
				// operand: ip 10 with n 5 seeks to 15.
				ip = posGet();
				n = getS16();
				if (popInt()==0) {
					seek(ip+n);
				}
				break;

			case opContains:
				// Tests whether the value pushed first contains the value pushed last; a null on
				// either side gives false.
				s = popString();
				String s2 = popString();
				boolean found = false;
				if (s!=null && s2!=null) {
					found = s2.indexOf(s)!=-1;
				}
				pushBool(found);
				break;				
				
				
			case opCat:
				// Joins the values in push order; a null side yields the other side unchanged.
				s = popString();
				s2 = popString();
				if (s==null) {
					push(s2);
				} else if (s2 == null) {
					push(s);
				} else {
					push(s2+s);
				}				
				break;				

			case opGoto:
				ip = posGet();
				n = getS16();
				seek(ip+n);
				break;

			case opGoFrame:
				// The movie name is on top and the frame label below it. Both are lowercased, and
				// ".dir" is stripped, so "Intro.DIR" becomes "intro".
				s = popString();
				m_goframe = popString();
				if (m_goframe != null) {
					m_goframe = m_goframe.toLowerCase();
				}
				m_label = m_goframe;
				if (s != null) {
					s = s.toLowerCase();
					if (s.endsWith(".dir")) {
						s = s.substring(0, s.length()-4);
					}
					
					m_golib = s;
					// going to another movie ends the script
					return;
				}
				break;

			case opNewArray:
				unimpl();
				break;

			case opVarPropPush:
				unimpl();
				break;

			case opCallFnSys:
				nsym = getu();
				// Unlike opCallSys, the builtin's result is pushed.
				o = sysCall(nsym);
				push(o);
				break;

			case opPushNil:
				push(null);
				break;

			case opVarSysSet:
				nsym = getu();
				sysSet(nsym);
				break;


			case opVarPropSet:
				unimpl();
				break;

			case opVarArgSet:
				unimpl();
				break;

			case opVarArgPush:
				unimpl();
				break;

			case opClearGlobals:
				// Every global except these two named entries is cleared.
				Object race = Jlib.m_globals.get("gpaidra");
				Object rads = Jlib.m_globals.get("gpaidds");
				Jlib.m_globals.clear();
				if (race != null) {
					Jlib.m_globals.put("gpaidra", race);
				}
				
				if (rads != null) {
					Jlib.m_globals.put("gpaidds", rads);
				}
				
				
				break;

			case opNop:
				break;

			default:
				unimpl();
			}

		}
	}

	static int m_bp, m_sp;

	static Object[] m_stack;

	String symbolName(int nsym) {
		// An index out of range gives null, and the global opcodes then skip the map.
		if (nsym < 0 || nsym >= Jlib.m_codesym.length) {
			return null;
		}
		return Jlib.m_codesym[nsym];
	}


	/**
	 * Pops b and then a. Identical or equal values give 0. Otherwise null counts as 0, an Integer
	 * as its value, a non-Integer a as 1 and a non-Integer b as 2, so "x" compared with "y" gives
	 * 1-2 = -1.
	 */
	int compare() {
		int r = 0;
		Object b = pop();
		Object a = pop();
		if (a != b) {
			if (a == null || !a.equals(b)) {
				int a2 = a==null? 0 : a instanceof Integer? (Integer)a : 1;
				int b2 = b==null? 0 : b instanceof Integer? (Integer)b : 2;
				r = a2-b2;
			}
		}
		return r;
	}
	
	/**
	 * Arguments are popped in reverse of push order; builtins with no result return null.
	 */
	Object sysCall(int nsym) {
		Object r = null;
		switch (nsym) {
		case I_mousedown: 	
			r = new Integer(m_mousedown);
			break;
			
		case I_mousev: 
			r = new Integer(m_mousey);
			break;

		case I_mouseh: 
			r = new Integer(m_mousex);
			break;
			
		case I_membernum: {
			Jsprite s = popSprite();
			// Subtracting LINGOCAST turns the record id back into a member number.
			r = new Integer(s.m_id-Jlib.LINGOCAST);
			break;
		}
		
		case I_puppetsprite: {
			// The flag is on top and the sprite number below it.
			int i = popInt();
			Jsprite s = popSprite();
			s.m_puppet = i != 0;
			break;
		}

		case I_puppetsound: {
			int i = popInt();
			int j = popInt(); 
			// Member 0 is passed as 0; any other member number is offset to a record id.
			if (i != 0) {
				// member number to record id
				i += Jlib.LINGOCAST;
			}

			m_lib.sound(j, i);
			break;
		}
		
		case I_soundbusy:
			popInt();
			unimpl();
			break;
			
		case I_volume: {
			popInt();
			unimpl();
			break;
		}
		
		case I_visible: {
			Jsprite s = popSprite();
			// Returns m_one or null, and null reads as 0.
			r = s.m_visible? m_one : null;
			break;
		}
		
		case I_soundfadein: {
			popInt();
			popInt();
			break;
		}
		
		case I_movie: {
			r = m_lib.m_name;
			break;
		}
		
		case I_soundfadeout: {
			popInt();
			popInt();
			unimpl();
			break;
		}
		
		case I_loch: {
			Jsprite s = popSprite();
			r = new Integer(s.m_x);
			break;
		}
		
		case I_locv: {
			Jsprite s = popSprite();
			r = new Integer(s.m_y);
			break;
		}
		
		case I_soundstop: {
			popInt();
			unimpl();
			break;
		}
		
		case I_put: {
			popString();
			break;
		}
		
		case I_marker: {
			int j = popInt();
			r = m_film.marker(j);
			break;
		}
		
		case I_frame: {
			r = m_label;
			break;
		}
		
		case I_colordepth: {
			r = new Integer(32); 
			break;
		}
		
		case I_param: {
			unimpl();
			break;
		}
		
		case I_paramcount: {
			unimpl();
			break;
		}
		
		case I_cursor: {
			popInt();
			break;
		}
		
		case I_quit: {
			unimpl();
			break;
		}
		
		case I_doubleclick: {
			r = new Integer(0);
			break;
		}
		
		case I_gotonetpage: {
			m_sys.jUrlGo(popString());
			break;
		}
		
		case I_abs: {
			int j = popInt();
			if (j < 0) {
				j = -j;
			}
			r = new Integer(j);
			break;
		}
		
		case I_currentspritenum: {
			r = new Integer(m_currentSpriteNum);
			break;
		}
		
		

		default:
			unimpl();
		}
		
		return r;
	}
	
	/**
	 * The new value is on top of the stack and the target below it.
	 */
	void sysSet(int nsym) {
		switch (nsym) {
		case I_loch: {
			int j = popInt();
			Jsprite s = popSprite();
			// Marks the sprite as puppet and moves it horizontally, keeping its current vertical
			// position.
			s.m_puppet = true;
			m_lib.spriteIdXy(s, s.m_id, j, s.m_y);
			break;
		}
		
		case I_visible: {
			int i = popInt();
			Jsprite s = popSprite();
			// m_change is raised only when the visibility actually changes.
			if (s.m_visible != (i != 0)) {
				s.m_visible = i != 0;
				m_lib.m_change = true;
			}
			break;
		}
		
		case I_locv: {
			int j = popInt();
			Jsprite s = popSprite();
			s.m_puppet = true;
			m_lib.spriteIdXy(s, s.m_id, s.m_x, j);
			break;
		}		
		
		case I_volume: {
			int j = popInt();
			int i = popInt();
			m_sys.jSoundVolume(i, j);
			break;
		}
		
		case I_colordepth: {
			popInt();
			break;
		}
		
		case I_membernum: {
			int j = popInt();
			Jsprite s = popSprite();
			s.m_puppet = true;
			// Member 0 clears the id and raises m_change only if the id was nonzero; any other
			// member number is offset to a record id.
			if (j == 0) {
				if (s.m_id != 0) {
					s.m_id = 0; // hide
					m_lib.m_change = true;
				}
			} else {
				m_lib.spriteIdXy(s, j+Jlib.LINGOCAST, s.m_x, s.m_y);
			}
			break;
		}
		
		default:
			unimpl();
		}
	}
	
	
	
	int m_currentSpriteNum;
	static String m_label;
	String m_golib;
	String m_goframe;

	public static int m_mousex;
	public static int m_mousey;
	public static int m_mousedown;


	static Jfilm m_film;
	/**
	 * Shared instances that pushInt and pushBool reuse for 0, 1, true and false.
	 */
	static Integer m_one = 1;
	static Integer m_zero = 0;
	
	void push(Object obj) {
		if (m_sp >= m_stack.length) {
			error();
			return;
		}
		m_stack[m_sp++] = obj;

	}
	
	void pushInt(int i) {
		if (i == 0) {
			push(m_zero);
		} else if (i == 1) {
			push(m_one);
		} else {
			push(new Integer(i));
		}
	}
	
	void pushBool(boolean b) {
		if (b) {
			push(m_one);
		} else {
			push(m_zero);
		}
	}
}
